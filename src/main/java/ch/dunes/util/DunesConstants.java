/*
 * Holds shared constants: script module type codes, database object names, database type keys,
 * license entry keys and targets, the current server version, the module file extension, the
 * internal user's names and fixed binding names. Every field is a public static final int or
 * String literal, so Java inlines them into the classes that use them. Changing a value therefore
 * needs those classes recompiled as well.
 */
package ch.dunes.util;

/**
 * Abstract only to block instances; it has no abstract members, and a subclass could still be
 * declared.
 */
public abstract class DunesConstants {


    /**
     * the two possible types for a script module
     */
    public static final int SCRIPTMODULE_TYPE_USER = 0;
    /**
     * Paired with the user type 0 above; both are stored as plain ints, so any other number is
     * neither type.
     */
    public static final int SCRIPTMODULE_TYPE_SYSTEM = 1;
    
    // DB object names
    // better than straight strings, avoids typos.
    // also, better than classes because we are on the DB level
    public static final String DUNESOBJECTNAME_SERVER = "VSOServer";
    /**
     * These names are plain literals with no link to any class, so the compiler cannot catch a
     * mismatch between a name and the object it stands for.
     */
    public static final String DUNESOBJECTNAME_POLICY = "Policy";
    public static final String DUNESOBJECTNAME_POLICYTEMPLATE = "PolicyTemplate";
    public static final String DUNESOBJECTNAME_POLICYCONTENT = "PolicyContent";
    public static final String DUNESOBJECTNAME_SCRIPTMODULE = "ScriptModule";
    public static final String DUNESOBJECTNAME_SCRIPTMODULECONTENT = "ScriptModuleContent";
    public static final String DUNESOBJECTNAME_POLICYTEMPLATECATEGORY = "PolicyTemplateCategory";
    public static final String DUNESOBJECTNAME_SCRIPTMODULECATEGORY = "ScriptModuleCategory";
    public static final String DUNESOBJECTNAME_WORKFLOW = "Workflow";
    public static final String DUNESOBJECTNAME_WORKFLOWCONTENT = "WorkflowContent";
    public static final String DUNESOBJECTNAME_WORKFLOW_INPUT_FORM = "WorkflowInputForm";
    public static final String DUNESOBJECTNAME_WORKFLOWTOKEN = "WorkflowToken";
    public static final String DUNESOBJECTNAME_WORKFLOWTOKENCONTENT = "WorkflowTokenContent";
    public static final String DUNESOBJECTNAME_WORKFLOWCATEGORY = "WorkflowCategory";
    public static final String DUNESOBJECTNAME_CONFIGCATEGORY = "ConfigCategory";
    public static final String DUNESOBJECTNAME_CONFIGITEM = "ConfigItem";
    public static final String DUNESOBJECTNAME_TASK = "Task";
    public static final String DUNESOBJECTNAME_ACCESSRIGHTS = "AccessRights";
    /**
     * Deprecated, so code that still reads it gets compiler warnings; the matching content name
     * below is not deprecated.
     */
    @Deprecated
    public static final String DUNESOBJECTNAME_WEBVIEW = "WebView";
    public static final String DUNESOBJECTNAME_WEBVIEWCONTENT = "WebViewContent";
    public static final String DUNESOBJECTNAME_SUBWORKFLOWTOKEN = "SubWorkflowToken";
    public static final String DUNESOBJECTNAME_SUBWORKFLOWTOKENCONTENT = "SubWorkflowTokenContent";
    public static final String DUNESOBJECTNAME_PACKAGE = "Package";
    public static final String DUNESOBJECTNAME_PACKAGECONTENT = "PackageContent";
    public static final String DUNESOBJECTNAME_WORKFLOWINPUT = "WorkflowInput";
    public static final String DUNESOBJECTNAME_WORKFLOWINPUTCONTENT = "WorkflowInputContent";
    public static final String DUNESOBJECTNAME_VERSIONHISTORY = "VersionHistory";
    public static final String DUNESOBJECTNAME_CONTENTSIGNATURE = "ContentSignature";
    public static final String DUNESOBJECTNAME_CUSTOMPROPERTY = "CustomProperty";
    public static final String DUNESOBJECTNAME_CONFIGELEMENT = "ConfigurationElement";
    public static final String DUNESOBJECTNAME_CONFIGELEMENTCONTENT = "ConfigurationElementContent";
    public static final String DUNESOBJECTNAME_CONFIGELEMENTCATEGORY = "ConfigurationElementCategory";
    public static final String DUNESOBJECTNAME_RESOURCEELEMENT = "ResourceElement";
    public static final String DUNESOBJECTNAME_RESOURCEELEMENTCONTENT = "ResourceElementContent";
    public static final String DUNESOBJECTNAME_RESOURCEELEMENTCATEGORY = "ResourceElementCategory";
    public static final String DUNESOBJECTNAME_AUTHORIZATIONELEMENT = "AuthorizationElement";
    public static final String DUNESOBJECTNAME_AUTHORIZATIONGROUP = "AuthorizationGroup";
    public static final String DUNESOBJECTNAME_AUTHORIZATIONREFERENCE = "AuthorizationReference";
    public static final String DUNESOBJECTNAME_LOGEVENT = "LogEvent";
    public static final String DUNESOBJECTNAME_CLUSTERMEMBER = "ClusterMember";
    public static final String DUNESOBJECTNAME_CLUSTERAUDITLOG = "ClusterAuditLog";

    // database types IN LOWERCASE
    public static final String DATABASE_TYPE_NONE = "none";
    /**
     * Together with none above, these are the only database type keys here; under String.equals, a
     * value in other casing would not match them.
     */
    public static final String DATABASE_TYPE_ORACLE = "oracle";
    public static final String DATABASE_TYPE_SQLSERVER = "sqlserver";
    
    
    /**
     * licensing
     */
    public static final String LIC_TARGET_SERVER = "VMO server";
    /**
     * Keys for entries inside a license, separate from the two target names before and after them.
     */
    public static final String LIC_ENTRY_VALIDITYSTARTDATE = "validityStartDate";
    public static final String LIC_ENTRY_VALIDITYDURATION = "validityDuration";
    public static final String LIC_ENTRY_VALIDITYENDDATE = "validityEndDate";
    public static final String LIC_ENTRY_MAXCPUS = "maxCpus";
    public static final String LIC_ENTRY_VERSION = "version";
    public static final String LIC_ENTRY_SERVERTYPE = "type";
    /**
     * A second target name kept beside LIC_TARGET_SERVER; neither replaces the other in this
     * class.
     */
    public static final String LIC_NEW_TARGET_SERVER = "vRealize Orchestrator Server";

    /* current version of the server has to be here */
    public static final int VSO_CURRENT_VERSION = 3;

    // highly used constants
    public static final String MODULE_EXT = ".dar";

    // internal users
    public static final String INTERNALVSOUSER_DISPLAYNAME = "Internal";
    /**
     * The username and display name differ only in letter case, so a case-insensitive comparison
     * cannot tell them apart.
     */
    public static final String INTERNALVSOUSER_USERNAME = "internal";

    /*
     * Constants for the return value name given bindings
     */
    public static final String SCRIPT_RETURN_VALUE_NAME = "_retVal";
    /**
     * Unlike the return-value name above, this binding name contains a space.
     */
    public static final String WORKFLOW_EXCEPTION_BINDING_NAME = "Exception binding";

}
