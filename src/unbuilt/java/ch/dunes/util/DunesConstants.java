/*
 * Gathers compile-time constants: script module kinds, object type names, database type keys,
 * licence property keys, the server version and archive extension, a JNDI name, the internal
 * user's display and login names, and the names for script return values and workflow exception
 * bindings. The class is abstract with no members beyond these fields, so the values are reached
 * statically or through subclasses. INTERNALVSOUSER_USERNAME is the name InternalUserToken passes
 * to UserToken.
 */
package ch.dunes.util;

/**
 * The global constants for the VSL
 * 
 */
public abstract class DunesConstants {
  /**
   * These are static final values with constant initializers, so the compiler copies them into
   * every class that uses them; changing one means recompiling those classes, not only this one.
   */
  public final static int SCRIPTMODULE_TYPE_USER = 0;
  public final static int SCRIPTMODULE_TYPE_SYSTEM = 1;

  /**
   * The objects type names should the same as the class names
   */
  public final static String DUNESOBJECTNAME_SERVER = "VSOServer";
  /**
   * Type names are plain strings, so a name that drifts from its class is not caught at compile
   * time.
   */
  public final static String DUNESOBJECTNAME_POLICY = "Policy";
  public final static String DUNESOBJECTNAME_POLICYTEMPLATE = "PolicyTemplate";
  public final static String DUNESOBJECTNAME_POLICYCONTENT = "PolicyContent";
  public final static String DUNESOBJECTNAME_SCRIPTMODULE = "ScriptModule";
  public final static String DUNESOBJECTNAME_SCRIPTMODULECONTENT = "ScriptModuleContent";
  public final static String DUNESOBJECTNAME_POLICYTEMPLATECATEGORY = "PolicyTemplateCategory";
  public final static String DUNESOBJECTNAME_SCRIPTMODULECATEGORY = "ScriptModuleCategory";
  public final static String DUNESOBJECTNAME_WORKFLOW = "Workflow";
  public final static String DUNESOBJECTNAME_WORKFLOWCONTENT = "WorkflowContent";
  /**
   * Many names come in pairs of a type and its Content counterpart, such as Workflow and
   * WorkflowContent, defined next to each other.
   */
  public final static String DUNESOBJECTNAME_WORKFLOWTOKEN = "WorkflowToken";
  public final static String DUNESOBJECTNAME_WORKFLOWTOKENCONTENT = "WorkflowTokenContent";
  public final static String DUNESOBJECTNAME_WORKFLOWCATEGORY = "WorkflowCategory";
  public final static String DUNESOBJECTNAME_CONFIGCATEGORY = "ConfigCategory";
  public final static String DUNESOBJECTNAME_CONFIGITEM = "ConfigItem";
  public final static String DUNESOBJECTNAME_TASK = "Task";
  public final static String DUNESOBJECTNAME_ACCESSRIGHTS = "AccessRights";
  public final static String DUNESOBJECTNAME_WEBVIEW = "WebView";
  public final static String DUNESOBJECTNAME_WEBVIEWCONTENT = "WebViewContent";
  public final static String DUNESOBJECTNAME_SUBWORKFLOWTOKEN = "SubWorkflowToken";
  public final static String DUNESOBJECTNAME_SUBWORKFLOWTOKENCONTENT = "SubWorkflowTokenContent";
  public final static String DUNESOBJECTNAME_PACKAGE = "Package";
  public final static String DUNESOBJECTNAME_PACKAGECONTENT = "PackageContent";
  public final static String DUNESOBJECTNAME_WORKFLOWINPUT = "WorkflowInput";
  public final static String DUNESOBJECTNAME_WORKFLOWINPUTCONTENT = "WorkflowInputContent";
  public final static String DUNESOBJECTNAME_VERSIONHISTORY = "VersionHistory";
  public final static String DUNESOBJECTNAME_CONTENTSIGNATURE = "ContentSignature";
  public final static String DUNESOBJECTNAME_CUSTOMPROPERTY = "CustomProperty";
  public final static String DUNESOBJECTNAME_CONFIGELEMENT = "ConfigurationElement";
  public final static String DUNESOBJECTNAME_CONFIGELEMENTCONTENT = "ConfigurationElementContent";
  public final static String DUNESOBJECTNAME_CONFIGELEMENTCATEGORY = "ConfigurationElementCategory";
  public final static String DUNESOBJECTNAME_RESOURCEELEMENT = "ResourceElement";
  public final static String DUNESOBJECTNAME_RESOURCEELEMENTCONTENT = "ResourceElementContent";
  public final static String DUNESOBJECTNAME_RESOURCEELEMENTCATEGORY = "ResourceElementCategory";
  public final static String DUNESOBJECTNAME_AUTHORIZATIONELEMENT = "AuthorizationElement";
  public final static String DUNESOBJECTNAME_AUTHORIZATIONREFERENCE = "AuthorizationReference";
  public final static String DUNESOBJECTNAME_LOGEVENT = "LogEvent";
  
  // Type of databases
  public final static String DATABASE_TYPE_NONE = "none";
  /**
   * These database keys are all lower case, so an exact comparison needs lower-case input.
   */
  public final static String DATABASE_TYPE_MCKOI = "mckoi";
  public final static String DATABASE_TYPE_ORACLE = "oracle";
  public final static String DATABASE_TYPE_SQLSERVER = "sqlserver";
  public final static String DATABASE_TYPE_MYSQL = "mysql";
  public final static String DATABASE_TYPE_ONEDB = "onedb";
  
  // Licence keys
  public final static String LIC_TARGET_SERVER = "VMO server";

  /**
   * Keys for licence entries: start date, duration, end date, CPU count, version and server type,
   * each looked up by its exact string.
   */
  public final static String LIC_ENTRY_VALIDITYSTARTDATE = "validityStartDate";
  public final static String LIC_ENTRY_VALIDITYDURATION = "validityDuration";
  public final static String LIC_ENTRY_VALIDITYENDDATE = "validityEndDate";
  public final static String LIC_ENTRY_MAXCPUS = "maxCpus";
  public final static String LIC_ENTRY_VERSION = "version";
  public final static String LIC_ENTRY_SERVERTYPE = "type";

  /** for the new licence check */
  public final static String LIC_NEW_TARGET_SERVER = "vCO server";

  // Version
  /**
   * The current version of the VSO server
   */
  public static final int VSO_CURRENT_VERSION = 3;
  /**
   * Includes the leading dot, so it can be appended straight to a base name or tested with
   * endsWith.
   */
  public static final String MODULE_EXT = ".dar"; // dunes archive
  /**
   * JNDI name for the server version, with its path parts split by slashes.
   */
  public final static String JNDI_VSO_VERSION = "dunes/vso/version";

  /**
   * The displayName of the internal user
   */
  public final static String INTERNALVSOUSER_DISPLAYNAME = "Internal";

  /**
   * The username of the internal user
   */
  public final static String INTERNALVSOUSER_USERNAME = "internal";

  /**
   * Name of the scripts return value
   */
  public final static String SCRIPT_RETURN_VALUE_NAME = "_retVal";
  
  /**
   * Name of the workflow exception binding
   */
  public final static String WORKFLOW_EXCEPTION_BINDING_NAME = "Exception binding";

}
