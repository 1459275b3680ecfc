package ch.dunes.messaging;

/**
 * Shared property keys, values, priorities and destination names for JMS messages. The K_
 * constants are property names and the V_ constants are their values.
 */
public interface MessagingConstants
{
	/** TTL of JMS messages in milliseconds (10 minutes). */
	public final static long JMS_TTL = 10 * 60 * 1000;
	
	/** JMS priority description. */
	public final static int LOW_PRIORITY = 1;
	public final static int MEDIUM_PRIORITY = 5;
	public final static int HIGH_PRIORITY = 9;


	/** The notification types are put in the topic or queue message as property K_TYPE_INT. */
	public final static String K_TYPE_INT = "type";
    public final static int V_TYPE_TRIGGER = 3;
    public final static int V_TYPE_GAUGE = 5;
    /** Log-Message with topicName prefix.*/
    public final static int V_TYPE_LOG = 10;
    /** Log-Message without topicName prefix.*/
    public final static int V_TYPE_LOG_2 = 11;
    /** Application errors or exceptions in the VMO, workflow engine or adapter.*/
    public final static int V_TYPE_ERROR_EVENT = 20;
    /** VMA errors and parsing failures. */
    public final static int V_TYPE_VMA_ERROR = 30;
    /** An VMO object is changed, created or deleted.*/
    public final static int V_TYPE_OBJECT_CHANGED = 100;
	/** Execute a workflow model.*/
	public final static int V_TYPE_EXECUTE_WORKFLOW = 120;
	/** Tells the VMO that some input in a workflow model is answered by the user.*/
	public final static int V_TYPE_WORKFLOW_INPUT_ANSWERED = 121;
	/** A wakeup signal to continue a sleeping workflow.*/
	public final static int V_TYPE_WORKFLOW_WAKEUP_SIGNAL = 122;
	/** A wakeup signal to continue a sleeping workflow whose target date is in the past.*/
	public final static int V_TYPE_WORKFLOW_WAKEUP_SIGNAL_IN_THE_PAST = 123;
	/** An SDK object is changed, created or deleted.*/
	public final static int V_TYPE_SDK_OBJECT_CHANGED = 200;
	/** Messages for all SDK connections.*/
	public final static int V_TYPE_SDK_MESSAGE = 210;
	/** Error messages for all SDK connections.*/
	public final static int V_TYPE_SDK_ERROR = 220;
	/** An SDK watcher condition is reached.*/
	public final static int V_TYPE_SDK_WATCHER_CONDITION_REACHED = 221;
	/** All administration messages.*/
	public final static int V_TYPE_ADMIN = 301;


	/** ID-attribute (usually the id of an object).*/
	public final static String K_OWNER_ID = "ownerId";

	/** Model name-attribute. */  
	public final static String K_OWNER_TYPE = "ownerType";

	/** LOG-Level attribute (V_TYPE_LOG).*/
	public final static String K_LOG_SEVERITY_INT = "logSeverity";

	/** Log-Time-attribute (V_TYPE_LOG, V_TYPE_ERROR_EVENT).*/
	public final static String K_LOG_TIME_LONG = "logTime";
	
	/** Integer errorcode (V_TYPE_ERROR_EVENT).*/
	public final static String K_ERROR_CODE_INT = "errCode";
	
	/** Error kind (V_TYPE_ERROR_EVENT). */
	public final static String K_ERROR_KIND = "errKind";
	
	/** Change type for an change transmission (V_TYPE_OBJECT_CHANGED).*/
	public final static String K_CHANGE_TYPE = "changeType";
	
	/** change target for an change transmission (V_TYPE_OBJECT_CHANGED).*/
	public final static String K_CHANGE_TARGET = "changeTarget";
	
	/** object identity for an change transmission (V_TYPE_OBJECT_CHANGED).*/
	public final static String K_OBJECT_TYPE = "objectType";

	
	/** Name of the SDK module.*/
	public final static String K_SDK_MODULE_NAME = "sdkModuleName";
	
	/** SDK session id.*/
	public final static String K_SDK_SESSION_ID = "sdkSessionId";

	/** The id of a registered SDK watcher (V_TYPE_SDK_WATCHER_CONDITION_REACHED). */
	public final static String K_SDK_WATCHER_ID = "sdkWatcherId";

	/** Additional properties of a registered SDK watcher (V_TYPE_SDK_WATCHER_CONDITION_REACHED). */
	public final static String K_SDK_WATCHER_PROPERTIES = "sdkWatcherProperties";

	/** ID of the input of a running workflow (V_TYPE_WORKFLOW_INPUT_ANSWERED).*/
	public final static String K_WORKFLOW_INPUT_ID = "wfInputId";
    
	/** Name of the trigger (V_TYPE_TRIGGER).*/
	public final static String K_TRIGGER_NAME = "triggerName";
        
	/**  Name of the gauge (V_TYPE_GAUGE).  */
	public final static String K_GAUGE_NAME = "gaugeName";
	
	/**  Name of the device of the gauge (V_TYPE_GAUGE).  */
	public final static String K_GAUGE_DEVICE = "gaugeDevice";
	
	/**  Timestamp of the gauge (V_TYPE_GAUGE).  */
	public final static String K_GAUGE_TIME = "gaugeTime";
    
	/** Value of the gauge (V_TYPE_GAUGE).  */
	public final static String K_GAUGE_VALUE = "gaugeValue";
	
	/** Parameter name for administrative messages (V_TYPE_ADMIN).*/
	public final static String K_ADMIN_MESSAGE_MODE = "adminMessageMode";

	/** Key for the type of a worker (script executor). */
	public final static String K_SCRIPT_TYPE = "workerType";
	
	
    /** Keys of script request and result messages. */
     public final static String K_REQUESTOR_ID = "RequestorID";
     public final static String K_SESSION_ID = "SessionID";
     /**
      * Holds V_RESULT_MODE_SUCCESS or V_RESULT_MODE_ERROR.
      */
     public final static String K_RESULT_MODE_INT = "ResultType";
     // -- result type ...
     public final static int V_RESULT_MODE_SUCCESS = 0;     
     public final static int V_RESULT_MODE_ERROR = 1;
     
    /** All CHANGES in the model-space. */
    public final static String VMOChangesTopic = "PolicyChangesTopic";
    
    /** All LOG-Messages. */
    public final static String VMOLogTopic = "PolicyLogTopic";
        
    /** All SDK-Notifications. */
    public final static String VMOSDKNotificationTopic = "SDKNotificationTopic";

    /** Messages of the VMO event bus. */
    public final static String VMOEventBusTopic = "PolicyEventBusTopic";

    /** The queue of the workflow engine. */
    public final static String VMOWorkflowQueue = "WorkflowsQueue";
    
    
    
    /** Queues for script requests and script results. */
    public final static String VMOScriptRequest = "VMOScriptRequest";  
    public final static String VMOScriptResult = "VMOScriptResult"; 
  
    /**
     * Key for the originator session id.
     */
    public final static String K_ORIGINATOR_SESSION_ID = "originatorSessionId";

    // used to distinct signal number. 
    public final static String K_TYPE_SIGNAL_INT = "signalType";
    public final static int V_TYPE_SIGNAL_TIMER = 310;
    public final static int V_TYPE_SIGNAL_WATCHER = 311;
    public final static int V_TYPE_SIGNAL_USERINTERACTION = 312;
}
