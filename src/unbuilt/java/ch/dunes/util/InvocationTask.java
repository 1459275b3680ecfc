/*
 * Runs a named public no-argument method on a target object each time a timer fires the task,
 * finding it once by reflection in the constructor. If the lookup fails, the method stays null and
 * the task cancels itself on its first run. A call that throws also cancels it, so a repeating
 * schedule stops.
 */
package ch.dunes.util;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class InvocationTask extends TimerTask {

    private Object target = null;

    private Method call = null;

    @SuppressWarnings("unused")
    private InvocationTask () {
    }
    
    public InvocationTask (Object target, String method) {
        this.target = target;
        try {
            // A null parameter-type array counts as empty, so only a method that takes no
            // arguments matches.
            this.call = target.getClass().getMethod(method, null);
        } catch (NoSuchMethodException e1) {
            System.err.println("Invokation Task initialisation error NoSuchMethodException, task will be canceled !");
            this.call = null;
        }
    }

    public void run () {
        try {
            if (call != null) {
                call.invoke(target, null);
            } else {
                System.err.println("Invokation Task error method is null, task canceled !");
                this.cancel();
            }
        } catch (Exception e) {
            System.err.println("Invokation Task execution error method return an error : " + e);
            e.printStackTrace();
            this.cancel();
        }
    }

    public void test () {
        System.out.println("Executed at :" + new Date());
    }

    public static void main (String[] args) {
        Timer t = new Timer(true);
        InvocationTask target = new InvocationTask();
        InvocationTask task = new InvocationTask(target, "test");
        System.out.println("Start timer");
        // The timer thread is a daemon, so the loop below keeps the JVM alive; the first call
        // comes after 3 s, then one every 1 s.
        t.schedule(task, 3000, 1000);
        try {
            while (true) {
                Thread.sleep(10000);
            }
        } catch (Exception e) {
        }
    }

}
