package com.alralor.forager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.yoyogames.runner.RunnerJNILib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The start: does the GameMaker runner's part, under Robolectric as the Android host, and no more.
 * It calls the functions given in the system property "calls", in order, each by its full name and
 * followed by at most one argument, and prints each returned id and the async events that followed.
 * <pre>mvn -q test -Dtest=RunnerExample -Dcalls="blitworks_cloud_set_root /tmp/saves/ blitworks_cloud_synchronise"</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class RunnerExample {
    /** Sets the runner's context, stores the account that the game's sign-in would leave, and creates the class. */
    static BlitworksCloudSave start() {
        Context context = RuntimeEnvironment.getApplication();
        RunnerJNILib.ms_context = context;
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(
                GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        return new BlitworksCloudSave();
    }

    /** Calls a function by name, its argument as a double where it takes a double, else as a string. */
    static double call(BlitworksCloudSave cloud, String name, String argument) throws Exception {
        for (Method method : BlitworksCloudSave.class.getMethods()) {
            if (method.getName().equals(name)) {
                Object[] arguments = method.getParameterCount() == 0 ? new Object[0]
                        : new Object[] {method.getParameterTypes()[0] == double.class ? Double.parseDouble(argument) : argument};
                return (double) method.invoke(cloud, arguments);
            }
        }
        throw new IllegalArgumentException("No function " + name);
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("Give the calls to make: -Dcalls=\"blitworks_cloud_set_root /tmp/saves/ ...\"");
        }
        BlitworksCloudSave cloud = start();
        String[] words = calls.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String name = words[i];
            String argument = i + 1 < words.length && !words[i + 1].startsWith("blitworks_") ? words[++i] : null;
            int seen = RunnerJNILib.asyncEvents.size();
            double id = call(cloud, name, argument);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(name + (argument == null ? "" : "(" + argument + ")") + " returned " + id);
            List<RunnerJNILib.AsyncEvent> events = RunnerJNILib.asyncEvents;
            for (RunnerJNILib.AsyncEvent event : events.subList(seen, events.size())) {
                System.out.println("  async event " + event.type() + ": " + event.map());
            }
        }
    }
}
