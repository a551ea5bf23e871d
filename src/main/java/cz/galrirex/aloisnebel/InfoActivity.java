/*
 * Shows the info layout and offers three handlers taking a View; each calls
 * MainActivity.debugToastNotImpl and then starts an ACTION_VIEW intent so the system opens a fixed
 * web address.
 */
package cz.galrirex.aloisnebel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class InfoActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infopage);
    }
    /**
     * The View parameter lets the layout bind this through its onClick attribute; the clicked view
     * itself is not used.
     */
    public void link1click(View v) {
        MainActivity.debugToastNotImpl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.comic-site.example"));
        startActivity(browserIntent);
    }
    public void link2click(View v) {
        MainActivity.debugToastNotImpl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.comic-site-intl.example"));
        startActivity(browserIntent);
    }
    public void link3click(View v) {
        MainActivity.debugToastNotImpl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example"));
        startActivity(browserIntent);
    }
}
