package com.ralnoro.services.information.metadata;

/**
 * Stand-in for the vendor platform: an access control template: permissions of identities that objects
 * take on when it is applied to them.
 */
public interface AccessControlTemplateInterface extends MetadataInterface {
}
