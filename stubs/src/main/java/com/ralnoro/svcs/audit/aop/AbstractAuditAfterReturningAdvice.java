package com.ralnoro.svcs.audit.aop;

import com.ralnoro.svcs.audit.client.Audit;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Stand-in for the vendor platform: the audit service's advice. After a method of the subclass's
 * auditPointcut returns, the subclass makes the audit record and the audit log (log4j logger
 * "com.ralnoro.svcs.audit") records it.
 */
@Aspect
public abstract class AbstractAuditAfterReturningAdvice {
    private static final Logger AUDIT_LOG = Logger.getLogger("com.ralnoro.svcs.audit");

    @Pointcut
    public abstract void auditPointcut();

    public abstract Audit createAuditRecord(Object target, Object[] arguments, Object value);

    @AfterReturning(pointcut = "auditPointcut()", returning = "value")
    public void audit(JoinPoint joinPoint, Object value) {
        AUDIT_LOG.info(createAuditRecord(joinPoint.getTarget(), joinPoint.getArgs(), value));
    }
}
