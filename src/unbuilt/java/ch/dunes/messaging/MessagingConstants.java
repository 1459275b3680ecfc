/*
 * Integer message type codes for workflow wake-up signals and for timer, watcher and
 * user-interaction signals, shared by implementing this interface.
 */
package ch.dunes.messaging;

public interface MessagingConstants {

	public static final int V_TYPE_WORKFLOW_WAKEUP_SIGNAL                       = 122;
	public static final int V_TYPE_WORKFLOW_WAKEUP_SIGNAL_IN_THE_PAST           = 123;
	
	public static final int V_TYPE_SIGNAL_TIMER									= 310;
	public static final int V_TYPE_SIGNAL_WATCHER								= 311;
	public static final int V_TYPE_SIGNAL_USERINTERACTION						= 312;
	
}
