package com.jalnelin.geobiz;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnelin.geobiz.fragments.FragmentHome;

import org.junit.Test;

/**
 * The README's start command: runs the app from HomeActivity under Robolectric, with the backend
 * stand-in in this JVM, and prints what its first screen holds. With -Dlinkedin.member.id=... (and
 * firstName, lastName) it then signs in as that member and prints the home screen.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        launch();
        print();
        // Sign-in runs only when a member id is set. An unset or empty id prints the first screen
        // alone.
        if (!System.getProperty("linkedin.member.id", "").isEmpty()) {
            click(R.id.splash_textview_linkedin);
            screen(FragmentHome.class);
            print();
        }
    }

    private void print() {
        System.out.println("=== " + current().getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView(), "");
    }

    private void print(View view, String indent) {
        // An invisible or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of the app's own resources have 0x7f as their top byte. NO_ID, framework ids and
        // generated ids give no name, since looking those up could throw.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A view is printed only if it has an app id or shows text. Containers without ids still
        // pass their children on.
        if (!id.isEmpty() || view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
