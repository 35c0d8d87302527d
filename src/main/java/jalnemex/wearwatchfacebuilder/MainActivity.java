/*
 * Hosts the main screen: a navigation drawer whose entries either swap watchface list fragments
 * into one placeholder or open other screens, plus in-app billing for the premium product. Billing
 * is asynchronous: onCreate starts setup, the setup callback queries inventory, and both the
 * inventory and purchase callbacks store the premium flag in AppPreferences and then call
 * refreshPremiumItem to grey out the drawer entry. The billingHelper field is the shared state
 * here: onDestroy disposes it and sets it to null, and every callback checks for null so results
 * arriving after that are dropped.
 */
package jalnemex.wearwatchfacebuilder;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rocketstartups.wearshared.billing.IabHelper;
import rocketstartups.wearshared.billing.IabResult;
import rocketstartups.wearshared.billing.Inventory;
import rocketstartups.wearshared.billing.Purchase;

import jalnemex.wearwatchfacebuilder.browse.BrowseFragment;
import jalnemex.wearwatchfacebuilder.browse.WatchfaceListFragment;
import jalnemex.wearwatchfacebuilder.provider.DataProviderReceiver;
import jalnemex.wearwatchfacebuilder.utils.AppPreferences;
import jalnemex.wearwatchfacebuilder.utils.AppRater;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * Assigned in onCreate and set to null in onDestroy; a null value tells pending billing
     * callbacks and onActivityResult that the activity is gone.
     */
    private IabHelper billingHelper;

    // Enable debug mode
    private static boolean debugMode = false;

    // Listener called when the inventory query finishes.
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs once setup has succeeded. It rewrites the stored flag from the store's answer in
        // both directions, so a missing purchase stores false just as a verified one stores true.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Null when the user does not own this product id, which makes hasPremium false below.
            Purchase premiumPurchase = inventory.getPurchase("watchface_premium");

            boolean hasPremium = (premiumPurchase != null && isPurchaseVerified(premiumPurchase));
            // Persisted so that refreshPremiumItem, and later launches, can read the flag without
            // waiting for billing.
            AppPreferences.setHasPremium(getApplicationContext(), hasPremium);
            // A false flag changes nothing in the drawer, because refreshPremiumItem only ever
            // disables the entry.
            refreshPremiumItem();

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Listener called when user is finished with a purchase
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Reached through handleActivityResult in onActivityResult after launchPurchaseFlow.
        // Checks run in order: disposed helper, failed result, the payload check, then the product
        // id; only a purchase that passes all four sets premium.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null)
                return;

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                return;
            }

            // Passing here means only what isPurchaseVerified tests, that the payload is non-null.
            if (!isPurchaseVerified(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Any other product id is logged and not stored; refreshPremiumItem still runs but
            // only changes the entry if premium was already set.
            if (purchase.getSku().equals("watchface_premium")) {
                // bought the premium item.
                AppPreferences.setHasPremium(getApplicationContext(), true);
            } else {
                Log.e(TAG, "Could not find puchased item");
            }

            refreshPremiumItem();
        }
    };

    /**
     * Counts a purchase as verified whenever it carries a developer payload, whatever that payload
     * contains.
     */
    private boolean isPurchaseVerified(Purchase purchase) {
        return (purchase.getDeveloperPayload() != null);
    }

    private void launchPurchaseFlow() {
        Log.d(TAG, "Launching purchase flow for upgrade.");

        // The purchase screen's result returns through onActivityResult with this request code,
        // where the billing helper picks it up.
        int RC_REQUEST = 10001;
        // Passes an empty developer payload; the outcome is delivered to purchaseListener.
        billingHelper.launchPurchaseFlow(this, "watchface_premium",
                RC_REQUEST, purchaseListener, "");
    }

    /**
     * Kept as fields so refreshPremiumItem, called from both billing callbacks and onCreate, can
     * update the entry after the drawer has been built.
     */
    private PrimaryDrawerItem premiumItem;
    private Drawer drawer;

    /**
     * Greys out and disables the premium entry once the stored flag is true, then pushes the
     * change to the drawer. No branch re-enables it.
     */
    private void refreshPremiumItem() {
        if (AppPreferences.hasPremium(getApplicationContext())) {
            premiumItem.withEnabled(false);

            premiumItem.withTextColor(Color.GRAY);
            drawer.updateItem(premiumItem);
        }
    }

    /**
     * The billing helper sees every result first; only results it does not claim reach the
     * superclass. After onDestroy the helper is null, and the method returns without forwarding
     * anything.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (billingHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to
            // inapp billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Order matters here: the toolbar is installed before the drawer attaches to it, the drawer is
     * built before refreshPremiumItem runs, and WatchfaceManager gets its context before the home
     * list is shown at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("My Watchfaces");

        setTitle("My Watchfaces");

        WatchfaceManager.setAppContext(getApplicationContext());

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        // Assigned before startSetup, so the setup callback's null check sees a live helper unless
        // onDestroy has run.
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // enable debug logging (for a production application, you should set this to false).
        billingHelper.enableDebugLogging(debugMode);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Only a successful setup leads to the inventory query; the disposed check comes after the
        // result check because either one is enough to stop.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null)
                    return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");

                // add the premium item
                List<String> additionalSkuList = new ArrayList<>();
                additionalSkuList.add("watchface_premium");
                // The answer arrives in inventoryListener, which looks up the purchase for this
                // same product id.
                billingHelper.queryInventoryAsync(false, additionalSkuList, inventoryListener);
            }
        });

        // Runs on every creation of this screen; SettingsActivity reschedules the alarms again
        // whenever a preference changes.
        DataProviderReceiver.scheduleRefreshAlarms(this);

        // Drawer items: each gets a name, an icon and a click listener
        // that either switches the shown fragment or opens another screen.
        final PrimaryDrawerItem homeItem = new PrimaryDrawerItem()
                .withName("My Watchfaces")
                .withIcon(R.drawable.ic_home)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    // Builds a new list fragment on every click, unlike the two browse entries,
                    // which each reuse one fragment instance.
                    @Override

                    public boolean onItemClick(View v, int position, IDrawerItem drawerItem) {
                        toolbar.setTitle("My Watchfaces");
                        WatchfaceListFragment fragment = new WatchfaceListFragment();

                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_placeholder, fragment);
                        fragmentTransaction.commit();
                        // Returning false leaves the click unconsumed, so the drawer's own
                        // handling of the selection still runs.
                        return false;
                    }
                });

        // Created once and reused by every click on the Newest entry; only the action argument,
        // action_newest here and action_top below, tells the two browse fragments apart.
        BrowseFragment newestFragment = new BrowseFragment();
        Bundle newestFragmentBundle = new Bundle();
        newestFragmentBundle.putString("action", "action_newest");
        newestFragment.setArguments(newestFragmentBundle);

        final PrimaryDrawerItem newestItem = new PrimaryDrawerItem()
                .withName("Newest Watchfaces")
                .withIcon(R.drawable.ic_new)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override

                    public boolean onItemClick(View v, int position, IDrawerItem drawerItem) {
                        toolbar.setTitle("Newest Watchfaces");
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_placeholder, newestFragment);
                        fragmentTransaction.commit();
                        return false;
                    }
                });

        // Same pattern as the Newest fragment, with the top action instead.
        BrowseFragment topFragment = new BrowseFragment();
        Bundle topFragmentBundle = new Bundle();
        topFragmentBundle.putString("action", "action_top");
        topFragment.setArguments(topFragmentBundle);

        final PrimaryDrawerItem topItem = new PrimaryDrawerItem()
                .withName("Top Watchfaces")
                .withIcon(R.drawable.ic_top)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override

                    public boolean onItemClick(View v,
                                     int position, IDrawerItem drawerItem) {
                        toolbar.setTitle("Top Watchfaces");
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_placeholder, topFragment);
                        fragmentTransaction.commit();
                        return false;
                    }
                });

        final PrimaryDrawerItem settings = new PrimaryDrawerItem()
                .withName("Settings")
                .withIcon(R.drawable.ic_settings)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {

                    @Override
                    public boolean onItemClick(View v,
                                     int position, IDrawerItem drawerItem) {
                        // Settings and instructions open separate activities and leave the current
                        // fragment in place.
                        Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(i);
                        return false;
                    }
                });

        final PrimaryDrawerItem howto = new PrimaryDrawerItem()
                .withName(getString(R.string.instructions))
                .withIcon(R.drawable.ic_steps)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {

                    @Override
                    public boolean onItemClick(View v,
                                     int position, IDrawerItem drawerItem) {
                        Intent i = new Intent(MainActivity.this, InstructionActivity.class);
                        startActivity(i);
                        return false;
                    }
                });

        // A click opens a dialog, and only the dialog's subscription button starts billing; the
        // dialog is dismissed once the flow has been launched.
        premiumItem = new PrimaryDrawerItem()
                .withName("Get Premium Version")
                .withIcon(R.drawable.ic_premium)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View v,
                                     int position, IDrawerItem drawerItem) {

                        final Dialog d = new Dialog(MainActivity.this, R.style.CustomDialogTheme);

                        d.setContentView(R.layout.dialog_get_premium);
                        d.show();

                        // Looked up in the dialog's own layout, which exists only after
                        // setContentView has run.
                        Button purchase = d.findViewById(R.id.subscriptionButton);
                        purchase.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchPurchaseFlow();
                                d.dismiss();
                            }
                        });

                        return false;
                    }
                });

        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header_navigation)
                .withCompactStyle(true)
                .build();

        // Item order sets the drawer layout: home, a section header with Newest and Top under it,
        // a divider, and then premium, instructions and settings.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(
                        homeItem,
                        new SectionDrawerItem().withName(getText(R.string.header_browse).toString()),
                        newestItem,
                        topItem,
                        new DividerDrawerItem(),
                        premiumItem,
                        howto,
                        settings)
                .build();

        // Applies a premium flag stored by an earlier run right away, without waiting for the
        // asynchronous inventory query.
        refreshPremiumItem();


        // Opens the instructions whenever AppRater reports a launch count of zero.
        if (AppRater.getLaunchCount(this) == 0)
        {
            Intent i = new Intent(this, InstructionActivity.class);
            startActivity(i);
        }

        // Display a rate us dialog eventually
        AppRater.showRateDialogIfNeeded(this);

        // Show the home section initially by triggering its click listener
        Objects.requireNonNull(homeItem.getOnDrawerItemClickListener()).onItemClick(null, 0, homeItem);

    }

    /**
     * Disposing and clearing the helper here is what makes any billing callback still in flight
     * return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

    }
}
