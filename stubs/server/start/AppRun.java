/*
 * Polls until the stack empties, start.quiet passes with no change, or start.timeout runs out:
 * each pass idles the main looper, opens started activities, pops finished ones, starts services
 * and grants permissions, and prints a screen once it has been still for 1.5 s, then may act on
 * it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Android's part for the app: launches it, keeps the activity stack (start, finish, results),
 * starts services, answers permission requests as granted, runs the main looper, and prints each
 * screen it reaches. As the user it confirms the first-run permission screen and, given
 * start.id / start.password, logs in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppRun {
    /** An activity of the stack: its controller, launch intent, caller and lifecycle (0 resumed, 1 paused, 2 stopped, 3 destroyed). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        int state;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }

        Activity activity() { return controller.get(); }

        void to(int target) {
            if (state == 0 && target >= 1) controller.pause();
            if (state <= 1 && target >= 2) controller.stop();
            if (state == 2 && target == 0) controller.restart();
            if (state >= 1 && target == 0) controller.resume();
            state = target;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final List<Object> services = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("start.log")) ShadowLog.stream = System.out;
        // Android creates the manifest's content providers for the app's process; Robolectric does not
        for (ProviderInfo pi : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(pi.name).asSubclass(ContentProvider.class)).create(pi);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, null);
        String id = System.getProperty("start.id", ""), password = System.getProperty("start.password", "");
        long quiet = Long.getLong("start.quiet", 5000), end = System.currentTimeMillis() + Long.getLong("start.timeout", 120_000);
        long changed = System.currentTimeMillis();
        Object shown = null;
        List<Object> acted = new ArrayList<>();
        ShadowActivity.PermissionsRequest answered = null;
        int toastCount = 0;
        while (!stack.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Activity caller = stack.peek().activity();
                if (shown != caller) print(caller);
                shown = caller;
                open(next, caller);
                changed = now;
                continue;
            }
            if (settle()) changed = now;
            if (stack.isEmpty()) break;
            Intent svc = shadowOf(app).getNextStartedService();
            if (svc != null) startService(svc);
            if (shadowOf(app).getShownToasts().size() > toastCount) {
                toastCount = shadowOf(app).getShownToasts().size();
                System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            Activity top = stack.peek().activity();
            ShadowActivity.PermissionsRequest pr = shadowOf(top).getLastRequestedPermission();
            if (pr != null && pr != answered) {
                answered = pr;
                // Granted without a prompt, unlike Android, where the user may deny the request.
                shadowOf(app).grantPermissions(pr.requestedPermissions);
                int[] granted = new int[pr.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                System.out.println("(permissions granted: " + String.join(", ", pr.requestedPermissions) + ")");
                top.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, granted);
                changed = now;
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            Object screen = dialog != null && dialog.isShowing() ? dialog : top;
            if (screen != shown && now - changed > 1500) {
                print(screen);
                shown = screen;
                if (!acted.contains(screen) && act(top, screen, id, password)) { acted.add(screen); changed = now; }
            } else if (screen == shown && now - changed > quiet) break;
        }
        System.out.println(stack.isEmpty() ? "(the app closed)" : "(settled on " + stack.peek().activity().getClass().getSimpleName() + ")");
    }

    private void open(Intent intent, Activity caller) throws Exception {
        // Implicit intents are only printed, never resolved against intent filters as Android
        // would.
        if (intent.getComponent() == null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) System.out.println("(outside the app: " + intent + ")");
            return;
        }
        int flags = intent.getFlags();
        // Only clear-task and clear-top are honoured, and launch modes are ignored; Android
        // applies clear-task only together with the new-task flag.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) close(stack.pop());
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(e -> e.intent.getComponent().equals(intent.getComponent())))
            while (!stack.isEmpty()) {
                Entry e = stack.pop();
                close(e);
                if (e.intent.getComponent().equals(intent.getComponent())) break;
            }
        Entry below = stack.peek();
        if (below != null) below.to(1);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent, caller));
        if (below != null) below.to(2);
    }

    /** Pops finished activities; the one below the top comes back with the result. */
    private boolean settle() {
        boolean changed = false;
        for (Entry e : new ArrayList<>(stack))
            if (e.activity().isFinishing() && e != stack.peek()) { stack.remove(e); close(e); changed = true; }
        while (!stack.isEmpty() && stack.peek().activity().isFinishing()) {
            Entry done = stack.pop();
            close(done);
            changed = true;
            Entry below = stack.peek();
            if (below == null) break;
            if (done.caller == below.activity()) {
                try {
                    // Delivered while the caller is still stopped, whereas Android delivers
                    // results after its restart, just before resume.
                    shadowOf(below.activity()).receiveResult(done.intent, shadowOf(done.activity()).getResultCode(), shadowOf(done.activity()).getResultIntent());
                } catch (RuntimeException notForResult) { /* started without a request code */ }
            }
            below.to(0);
        }
        return changed;
    }

    private static void close(Entry e) {
        e.to(2);
        e.controller.destroy();
        e.state = 3;
    }

    private void startService(Intent intent) throws Exception {
        if (intent.getComponent() == null) return;
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Each start makes a new instance that is never destroyed, unlike Android, which reuses
        // the running service.
        services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1));
        System.out.println("(service started: " + cls.getSimpleName() + ")");
    }

    /** The user's part: confirm the first-run permission screen; type the id and password and log in. */
    private boolean act(Activity top, Object screen, String id, String password) {
        if (screen != top) return false;
        String name = top.getClass().getSimpleName();
        List<View> views = new ArrayList<>();
        collect(top.getWindow().getDecorView(), views);
        if (name.equals("AppPermissionActivity")) {
            for (View v : views) if (v instanceof Button && !(v instanceof CompoundButton)) { click("[" + ((Button) v).getText() + "]", v); return true; }
        } else if (name.equals("LoginActivity") && !id.isEmpty()) {
            for (View v : views)
                if (v instanceof EditText et) et.setText((et.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 ? password : id);
            int login = top.getResources().getIdentifier("btn_ula_login", "id", top.getPackageName());
            View button = top.findViewById(login);
            if (button != null) { click("[" + ((TextView) button).getText() + "] as " + id, button); return true; }
        }
        return false;
    }

    private static void click(String what, View v) {
        System.out.println("(user: taps " + what + ")");
        v.performClick();
    }

    private static void collect(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    private static void print(Object screen) {
        View root = screen instanceof Dialog d ? d.getWindow().getDecorView() : ((Activity) screen).getWindow().getDecorView();
        System.out.println("=== " + (screen instanceof Dialog ? "dialog" : "screen") + ": " + screen.getClass().getName() + " ===");
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (!(v instanceof TextView tv)) continue;
            String text = tv.getText().toString().trim().replaceAll("\\s+", " ");
            if (v instanceof EditText) {
                boolean secret = (tv.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
                System.out.println("  <" + (text.isEmpty() ? String.valueOf(tv.getHint()) : secret ? "****" : text) + ">");
            } else if (v instanceof CompoundButton cb) System.out.println("  [" + (cb.isChecked() ? "x" : " ") + "] " + text);
            else if (v instanceof Button || v.isClickable()) System.out.println("  [" + text + "]");
            else if (!text.isEmpty()) System.out.println("  " + text);
        }
    }
}
