/*
 * Builds persistence ErrorCode values: each static method returns a new ErrorCode made of a fixed
 * code string plus, where the method takes parameters, those parameters as message arguments in
 * the order given. Because the class extends the common Errors class, its inherited static
 * factories can also be reached through this class name. Nothing is cached or shared, so each call
 * yields a separate instance.
 */
package com.ralnoro.ci.services.common.persistence;

import com.ralnoro.ci.services.common.error.ErrorCode;

public class Errors extends com.ralnoro.ci.services.common.error.Errors {

	/**
	 * Carries no arguments; PersisterFactory.getPersister raises it after logging the underlying
	 * exception, so the detail of the failure is only in the log.
	 */
	public static ErrorCode generalError() {
		return new ErrorCode("PE-00000001");
	}

	/**
	 * The argument is passed on unconverted; PersisterFactory.register supplies the entity class
	 * name when registration fails with anything other than a PersistenceException.
	 */
	public static ErrorCode nonPersistentType(Object nonpersistent) {
		return new ErrorCode("PE-00000002", new Object[] { nonpersistent });
	}

	/**
	 * PersisterFactory.register raises this when the entity class name is already a key of its
	 * constructor map.
	 */
	public static ErrorCode duplicatePersister(String className) {
		return new ErrorCode("PE-00000003", new Object[] { className });
	}

	public static ErrorCode configError(Object config) {
		return new ErrorCode("PE-00000004", new Object[] { config });
	}

	public static ErrorCode notImplemented(String methodName) {
		return new ErrorCode("PE-00000005", new Object[] { methodName });
	}

	/**
	 * PersisterFactory passes the entity class name, not the persister's, both when no public
	 * one-String constructor exists and when no constructor is registered for the class.
	 */
	public static ErrorCode noConstructor(String className) {
		return new ErrorCode("PE-00000006", new Object[] { className });
	}

	public static ErrorCode noId(Object entity) {
		return new ErrorCode("PE-00000007", new Object[] { entity });
	}

	public static ErrorCode invalidOperation(Object invalidOp) {
		return new ErrorCode("PE-00000008", new Object[] { invalidOp });
	}

	public static ErrorCode orphanRecord(String uid) {
		return new ErrorCode("PE-00000009", new Object[] { uid });
	}

	public static ErrorCode deleteFailed(String uid) {
		return new ErrorCode("PE-0000000a", new Object[] { uid });
	}

	public static ErrorCode saveFailed(Object failedSave) {
		return new ErrorCode("PE-0000000b", new Object[] { failedSave });
	}

	public static ErrorCode failedToLoad(String uid) {
		return new ErrorCode("PE-0000000e", new Object[] { uid });
	}

	public static ErrorCode contextClosed() {
		return new ErrorCode("PE-0000000f");
	}

	public static ErrorCode notWritable(Object target) {
		return new ErrorCode("PE-00000010", new Object[] { target });
	}

	/**
	 * Target and field name go in as two separate arguments, target first.
	 */
	public static ErrorCode noSuchField(Object target, String field) {
		return new ErrorCode("PE-00000011", target, field);
	}

	public static ErrorCode tooLargeToStore(Object toBeStored) {
		return new ErrorCode("PE-00000012", new Object[] { toBeStored });
	}

	public static ErrorCode unsupportedOperation() {
		return new ErrorCode("PE-00000013");
	}

	public static ErrorCode notSearchableField(String fieldName) {
		return new ErrorCode("PE-00000014", new Object[] { fieldName });
	}

	public static ErrorCode pathConflict(String pathName) {
		return new ErrorCode("PE-00000015", new Object[] { pathName });
	}

	public static ErrorCode invalidState(Object validationTarget) {
		return new ErrorCode("PE-00000016", new Object[] { validationTarget });
	}

	/**
	 * Only the class name is stored, via getName, so a null type throws NullPointerException here
	 * instead of producing a code.
	 */
	public static ErrorCode createFailed(Class<?> typeToCreate) {
		return new ErrorCode("PE-00000017", new Object[] { typeToCreate.getName() });
	}

	public static ErrorCode noSuchFolder(String folderName) {
		return new ErrorCode("PE-00000018", new Object[] { folderName });
	}

	public static ErrorCode userNotFound(String userName) {
		return new ErrorCode("PE-00000019", new Object[] { userName });
	}

	public static ErrorCode invalidType(Object type) {
		return new ErrorCode("PE-0000001a", new Object[] { type });
	}

	public static ErrorCode noPersistenceContext() {
		return new ErrorCode("PE-0000001b");
	}

	public static ErrorCode noActiveSession() {
		return new ErrorCode("PE-0000001c");
	}

	public static ErrorCode remoteException() {
		return new ErrorCode("PE-0000001d");
	}

	public static ErrorCode errorInUserData(Object user) {
		return new ErrorCode("PE-0000001e", new Object[] { user });
	}

	/**
	 * Target comes first and destination second in the message arguments.
	 */
	public static ErrorCode illegalMove(String target, String destination) {
		return new ErrorCode("PE-0000001f", target, destination);
	}

	public static ErrorCode noSuchSession(String sessId) {
		return new ErrorCode("PE-00000020", new Object[] { sessId });
	}

	public static ErrorCode notSerializable(String className) {
		return new ErrorCode("PE-00000021", new Object[] { className });
	}

	public static ErrorCode noSecurityContext() {
		return new ErrorCode("PE-00000022");
	}

	public static ErrorCode noActiveBusinessContext() {
		return new ErrorCode("PE-00000023");
	}

	public static ErrorCode notSerialContent(Object val) {
		return new ErrorCode("PE-00000024", new Object[] { val });
	}

	public static ErrorCode invalidClassName(String className) {
		return new ErrorCode("PE-00000025", new Object[] { className });
	}

	public static ErrorCode duplicateName(String name) {
		return new ErrorCode("PE-00000026", new Object[] { name });
	}

	public static ErrorCode alreadyLocked(String userName) {
		return new ErrorCode("PE-00000027", new Object[] { userName });
	}

	/**
	 * Arguments keep this order: record, then lockingSess, then currentSess.
	 */
	public static ErrorCode saveNotAllowed(Object record, String lockingSess, String currentSess) {
		return new ErrorCode("PE-00000028", record, lockingSess, currentSess);
	}

	public static ErrorCode serviceNotAvailable(String svcName) {
		return new ErrorCode("PE-00000029", new Object[] { svcName });
	}

	public static ErrorCode notFound(String object) {
		return new ErrorCode("PE-0000002a", new Object[] { object });
	}

	public static ErrorCode saveOnReadOnly(String object) {
		return new ErrorCode("PE-0000002b", new Object[] { object });
	}

	/**
	 * This method and the three bc methods after it each take three strings whose order is fixed
	 * by the parameter list, so callers must pass them in that order.
	 */
	public static ErrorCode bcFolderConflict(String saveBc, String folderName, String existingBc) {
		return new ErrorCode("PE-0000002c", saveBc, folderName, existingBc);
	}

	public static ErrorCode bcFolderNestingConflict(String saveBc, String saveFldr, String parentFldr) {
		return new ErrorCode("PE-0000002d", saveBc, saveFldr, parentFldr);
	}

	public static ErrorCode bcNameConflict(String saveBc, String saveFldr, String currentFldr) {
		return new ErrorCode("PE-0000002e", saveBc, saveFldr, currentFldr);
	}

	public static ErrorCode bcReparent(String saveBc, String saveFldr, String reparentedBc) {
		return new ErrorCode("PE-0000002f", saveBc, saveFldr, reparentedBc);
	}

	public static ErrorCode deleteLockedBCAttempt(String userName) {
		return new ErrorCode("PE-00000030", new Object[] { userName });
	}

	public static ErrorCode invalidName() {
		return new ErrorCode("PE-00000031");
	}

	public static ErrorCode saveWithoutLock(String name) {
		return new ErrorCode("PE-00000032", new Object[] { name });
	}

	public static ErrorCode bcNoFolderAccess(String folderName) {
		return new ErrorCode("PE-00000033", new Object[] { folderName });
	}
}
