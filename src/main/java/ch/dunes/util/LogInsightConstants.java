/*
 * Holds fixed log message texts so that the same wording is used wherever they are logged; the
 * private constructor prevents instances.
 */
package ch.dunes.util;

public final class LogInsightConstants {

    private LogInsightConstants() {
    }

    public static final String SERVER_STARTED = "vCO server started.";
    public static final String WORKFLOW_END_STATE = "End of workflow '{}' ({}), state: {}";
    public static final String WORKFLOW_EXECUTION_STACK = "Workflow execution stack:\n***";
    public static final String END_OF_WORKFLOW_EXECUTION_STACK = "*** End of execution stack.";
}
