/*
 * Wires a JUnit run under Robolectric into an interactive console. main starts the account server
 * and runs the single test, which opens the launcher activity and then loops over lines from
 * standard input. Each line goes to command, which reads the top screen through top and topDialog
 * or passes the line to callBridge's reflective lookup. After every line, settle advances the main
 * looper, opens or tears down activities and prints new toasts. Activities are held as controllers
 * so their lifecycle steps can be driven by hand, and index 0, the launcher, is never removed.
 */
package com.game.xg.sanguo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melredor.stub.server.AccountServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start: runs the stand-in account server, launches the manifest's launcher activity
 * under Robolectric and plays the engine's and the screen's part, one command a line from standard
 * input:
 *   XGSDKHelper.sdkLogin {}          a static bridge method of com.game.xg.lib, as the game's script calls it
 *   type <view id name> <text>       types into a view of the top screen (its dialog first)
 *   tap <view id name>               taps a view of the top screen (its dialog first)
 *   screen                           names the top screen and its dialog
 * Every evalString and toast is printed as it happens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartConsole.FileImageDecoderShadow.class)
public class StartConsole {
    /**
     * Controllers of the open activities, oldest first; the last entry is the top screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * How many toasts have already been printed, compared with the shadow's list to spot new ones.
     */
    private int toastsShown;

    public static void main(String[] args) throws Exception {
        // Started before the test runs so the app's requests find it listening, and stopped
        // afterwards whatever the result.
        AccountServer.start(AccountServer.DEFAULT_PORT);
        // Running the class through JUnit lets RobolectricTestRunner build the simulated Android
        // environment that run needs.
        Result result = JUnitCore.runClasses(StartConsole.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        AccountServer.stop();
        // Exit code 0 when the run passed and 1 otherwise, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's legacy image decoder lacks the file-descriptor entry that SDK 35 calls. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoderShadow extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source src) throws IOException {
            // Reads from the descriptor's current position to its end into memory, and passes the
            // whole array, from offset 0, to the byte-array entry.
            byte[] data = new FileInputStream(fd).readAllBytes();
            return ShadowImageDecoder.nCreate(data, 0, data.length, preferAnimation, src);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A phone's external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The launcher's icon, as an installed app has it (the update dialog shows it).
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(cn.uc.gamesdk.R.drawable.ic_launcher));
        // getLaunchIntentForPackage finds the activity the manifest marks as launcher, and its
        // component names the class that open loads.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        // Lines are read as UTF-8 so that non-ASCII text typed into fields arrives intact.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The loop ends at end of input; the test then returns and main exits.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                command(line);
            } catch (Exception e) {
                // Reflective calls wrap the real exception, so its cause is printed when there is
                // one, and the loop goes on with the next line.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Settling after a failed command too lets any work the command started still play
            // out.
            settle();
        }
    }

    private void command(String line) throws Exception {
        // A limit of 3 keeps typed text whole: type nickname big red gives type, nickname and big
        // red.
        String[] words = line.split("\\s+", 3);
        // Only the first word picks the case. tap or type without a view name throws
        // ArrayIndexOutOfBoundsException, which run prints.
        switch (words[0]) {
            case "screen":
                System.out.println("screen: " + top().getClass().getName());
                Dialog dialog = topDialog();
                if (dialog != null) {
                    // An AlertDialog is shown as title / message; any other dialog only by its
                    // class name.
                    System.out.println("dialog: " + (dialog instanceof AlertDialog
                            ? shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage()
                            : dialog.getClass().getSimpleName()));
                }
                break;
            case "tap":
                find(words[1]).performClick();
                break;
            // type with no text clears the field; a view that is not a TextView throws
            // ClassCastException.
            case "type":
                ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            default:
                // Any other first word is taken as a bridge call, and the whole line is passed on.
                callBridge(line);
        }
    }

    /** Calls a static method of the game's bridge classes: the rest of the line is its argument(s). */
    private void callBridge(String line) throws Exception {
        // For XGSDKHelper.sdkLogin {} the space is at 20, so call is XGSDKHelper.sdkLogin, rest is
        // {} and dot is 11.
        int space = line.indexOf(' ');
        String call = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        int dot = call.lastIndexOf('.');
        Class<?> cls = null;
        // The class part is tried in the base package first, then in the bugly subpackage. A call
        // word with no dot makes substring throw instead of reaching the unknown-command message.
        for (String pkg : new String[]{"com.game.xg.lib.", "com.game.xg.lib.bugly."}) {
            try {
                cls = Class.forName(pkg + call.substring(0, dot));
                break;
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (cls == null) {
            throw new IllegalArgumentException("unknown command: " + line);
        }
        for (Method m : cls.getMethods()) {
            int n = m.getParameterCount();
            // Only static methods with the name after the dot are considered; getMethods lists
            // public ones, inherited ones included.
            if (!m.getName().equals(call.substring(dot + 1)) || !Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            // With two or more parameters, rest is split into at most n words so the last argument
            // keeps its spaces. A single parameter gets all of rest, JSON included.
            String[] parts = n == 0 ? new String[0] : n == 1 ? new String[]{rest} : rest.split("\\s+", n);
            // Skips a method whose parameter count disagrees with the line: a method with no
            // parameters needs an empty rest, and any other needs a nonempty rest with enough
            // words. Among overloads that fit, the first in getMethods order wins, and that order
            // is not fixed.
            if ((n == 0) != rest.isEmpty() || parts.length != n) {
                continue;
            }
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                Class<?> t = m.getParameterTypes()[i];
                // int and boolean values are parsed from the text, and every other parameter type
                // gets the string itself. A non-number for an int throws NumberFormatException,
                // which ends the search instead of trying another overload.
                values[i] = t == int.class ? Integer.valueOf(parts[i]) : t == boolean.class ? Boolean.valueOf(parts[i]) : parts[i];
            }
            Object result = m.invoke(null, values);
            if (m.getReturnType() != void.class) {
                // Void methods print nothing; any other method prints its result, null included.
                System.out.println("=> " + result);
            }
            return;
        }
        throw new IllegalArgumentException("no such call: " + line);
    }

    private View find(String idName) {
        Activity top = top();
        Dialog dialog = topDialog();
        // The app's own ids are tried first, then the platform's; that is how an AlertDialog's
        // stock buttons are reached, as button1 and button2.
        for (String pkg : new String[]{top.getPackageName(), "android"}) {
            // getIdentifier returns 0 for an unknown name, and that package is then skipped.
            int id = top.getResources().getIdentifier(idName, "id", pkg);
            View view = null;
            // The dialog sits above the activity and may reuse an id name, so it is checked first.
            if (id != 0 && dialog != null) {
                view = dialog.findViewById(id);
            }
            if (id != 0 && view == null) {
                view = top.findViewById(id);
            }
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
    }

    /** The latest dialog that the top screen shows, or null. */
    private Dialog topDialog() {
        // Shown dialogs are listed in the order they were shown, so the loop walks back from the
        // newest.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Object context = dialog.getContext();
            // A dialog often holds a wrapped context, such as a themed wrapper; unwrapping down to
            // the Activity lets it be matched with the top screen.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // A listed dialog may already be dismissed, hence the isShowing check; a dialog
            // belonging to a covered screen is passed over.
            if (dialog.isShowing() && context == top()) {
                return dialog;
            }
        }
        return null;
    }

    private Activity top() {
        // Throws if called before the launcher is open; afterwards the stack is never empty,
        // because settle never removes index 0.
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; settle only opens intents that do.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            // The old top is paused before setup takes the new activity through create, start and
            // resume, as happens on a device when a new screen opens.
            stack.get(stack.size() - 1).pause();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Lets the main looper, the started and finished screens and the workers' answers play out. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 30 rounds of 100 ms looper time plus a 50 ms real sleep give 3 s of posted and delayed
        // work, and about 1.5 s of wall time for other threads.
        for (int round = 0; round < 30; round++) {
            // idleFor advances the simulated clock and runs whatever falls due, but only on the
            // main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Intents that name a component open as new screens; any other intent is only printed.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) {
                    open(next);
                } else {
                    System.out.println("intent: " + next);
                }
            }
            // Walks down to index 1, so the launcher at 0 is never removed; going backwards keeps
            // the remaining indexes valid after a removal.
            for (int i = stack.size() - 1; i > 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i).pause().stop().destroy();
                    // Only when the removed screen was on top is the one beneath resumed.
                    if (wasTop) {
                        stack.get(stack.size() - 1).resume();
                    }
                }
            }
            List<Toast> toasts = shadowOf(app).getShownToasts();
            // Counts are compared, so if several toasts appear in one round only the latest text
            // is printed.
            if (toastsShown < toasts.size()) {
                toastsShown = toasts.size();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Real time must pass between rounds, since idleFor moves only the simulated clock and
            // other threads need wall time to answer.
            Thread.sleep(50);
        }
    }
}
