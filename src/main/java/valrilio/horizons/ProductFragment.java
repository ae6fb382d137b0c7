/*
 * Shows the products of the module the user last selected, loading them off the main thread behind
 * a loading dialog. onCreateView applies the saved language, starts a HandlerThread, shows a
 * non-cancelable loading dialog and posts getProductList to that thread. The runnable copies the
 * selected module's products into the static Product.productList and sends PRODUCT to mHandler.
 * mHandler then runs on the fragment's thread, closes the dialog, wires the menu button and shows
 * either the list or an empty message. noConnectionDialog can repost a runnable to the same
 * thread, and onDestroyView quits that thread.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Product;

public class ProductFragment extends Fragment {
    private JSONObject jsonObject1 = new JSONObject();
    private Dialog daloading, danoconnection;

    private AQuery aq;
    private FrameLayout leftmenu_call;
    private ListView listView;

    private TextView noRelatedProduct;

    private int folderId = 0;
    private final int GOTOCOURSE = 999123;
    private final int STAY = 999887;
    /**
     * Message code that getProductList sends and the only case mHandler handles.
     */
    private final int PRODUCT = 9986767;

    /**
     * Recreated in every onCreateView, so mThreadHandler always points at the thread of the
     * current view.
     */
    private HandlerThread mThread;
    private Handler mThreadHandler;



    /**
     * A Handler built with no Looper argument is bound to the thread that constructs the fragment,
     * so handleMessage runs there and may touch views that the background runnable must not.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what)

            {



                case PRODUCT:

                    if (daloading != null) {
                        daloading.dismiss();
                    }

                    // The swiping type is set to 0 on the shared IndexActivity container only once
                    // the list has arrived, not when the view is created.
                    IndexActivity.viewActionsContentView.setSwipingType(0);
                    // The menu button toggles the side panel: it shows the content if the actions
                    // pane is open, and the actions pane otherwise.
                    leftmenu_call.setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            if (IndexActivity.viewActionsContentView.isActionsShown()) {
                                IndexActivity.viewActionsContentView.showContent();
                            } else {
                                IndexActivity.viewActionsContentView.showActions();
                            }
                        }


                    });

                    // A list size cannot be negative, so this branch is taken only for an empty
                    // list; then the ListView is hidden and the text shown instead.
                    if (Product.productList.size() <= 0){
                        listView.setVisibility(View.GONE);
                        noRelatedProduct.setVisibility(View.VISIBLE);
                    } else {
                        noRelatedProduct.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        createList(listView, Product.productList);
                    }
                    break;

            }

        }
    };


    /**
     * Steps run in this order: language, background thread, page marker, layout, loading dialog,
     * then the post; the runnable's reply needs the views bound here.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Resources resources = getResources();

        // The language the user picked is kept in the "ValriLio" preferences. An empty or unmatched
        // value falls through to Locale.US.
        SharedPreferences pref = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
        // The default of "" matches none of the branches below, so a missing key yields Locale.US.
        String current_locale = pref.getString("current_locale", "");
        Log.i("locale", current_locale);

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        // The two Chinese codes must match exactly, while the others match by prefix; for example
        // "pt_BR" becomes the "pt" locale, but "zh_HK" falls through to Locale.US.
        if (current_locale.equals("zh_TW"))
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        else if (current_locale.equals("zh_CN"))
            configuration.locale = Locale.SIMPLIFIED_CHINESE;

        else if (current_locale.startsWith("th"))
            configuration.locale = new Locale("th", "th", "TH");
        else if (current_locale.startsWith("ro"))
            configuration.locale = new Locale("ro", "ro", "RO");
        else if (current_locale.startsWith("es"))
            configuration.locale = new Locale("es", "es", "ES");
        else if (current_locale.startsWith("pt"))
            configuration.locale = new Locale("pt", "pt", "PT");
        else if (current_locale.startsWith("de"))
            configuration.locale = new Locale("de", "de", "DE");

        else if (current_locale.startsWith("fr"))
            configuration.locale = new Locale("fr", "fr", "FR");
        else if (current_locale.startsWith("it"))
            configuration.locale = new Locale("it", "it", "IT");
        else if (current_locale.startsWith("cs"))
            configuration.locale = new Locale("cs", "cs", "CS");
        else if (current_locale.startsWith("sk"))
            configuration.locale = new Locale("sk", "sk", "SK");
        else if (current_locale.startsWith("hu"))
            configuration.locale = new Locale("hu", "hu", "HU");

        else if (current_locale.startsWith("ru"))
            configuration.locale = new Locale("ru", "ru", "RU");
        else if (current_locale.startsWith("lt"))
            configuration.locale = new Locale("lt", "lt", "LT");
        else if (current_locale.startsWith("lv"))
            configuration.locale = new Locale("lv", "lv", "LV");
        else if (current_locale.startsWith("vi"))
            configuration.locale = new Locale("vi", "vi", "VI");

        else
            configuration.locale = Locale.US;

        // Applied before the layout is inflated, so the strings in the inflated views come out in
        // the chosen language.
        resources.updateConfiguration(configuration, displayMetrics);

        // Each call to onCreateView starts a new background thread, which onDestroyView quits.
        mThread = new HandlerThread("name");
        mThread.start();

        // 要注意的是，mThreadHandler 不能在還沒執行 mThread.start() 前就先建立喔
        mThreadHandler = new Handler(mThread.getLooper());


        // Marks this page as the current one in the shared PageControl state before anything is
        // shown.
        PageControl.setCurrentPage(PageControl.PRODUCT);

        Log.i("Product Page Check current page", "" + PageControl.getCurrentPage());

        View view = inflater.inflate(R.layout.product, container, false);
        leftmenu_call = (FrameLayout) view.findViewById(R.id.leftmenu_call);
        listView = (ListView) view.findViewById(R.id.productList);
        noRelatedProduct = (TextView) view.findViewById(R.id.noRelatedProduct);





        // daloading is a field that outlives the view, so a dialog left from an earlier view is
        // closed before a new one replaces it.
        if (daloading != null) {
            daloading.dismiss();
        }
        daloading = new Dialog(getActivity());
        daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        daloading.setContentView(R.layout.loading);
        // Because the dialog cannot be cancelled, it stays up until PRODUCT is handled or
        // noConnectionDialog closes it.
        daloading.setCancelable(false);
        daloading.show();


        // Posted last, after the views are bound and the dialog is showing, because the PRODUCT
        // reply dismisses the dialog and fills those views.
        mThreadHandler.post(getProductList);

        return view;
    }


    /**
     * Runs on mThread: it follows the static indexes Course.currentCoursePage and
     * Module.currentModulePosition down to one module's products. If a lookup throws, PRODUCT is
     * never sent.
     */
    private Runnable getProductList = new Runnable() {

        public void run() {


            // Replaces the static Product.productList, so any other reader of that field sees this
            // module's products afterwards.
            Product.productList = Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).getProductList();

            mHandler.sendEmptyMessage(PRODUCT);

        }
    };

    /**
     * Binds an adapter to the given list; getItem and getItemId return fixed values, so rows are
     * identified only by position.
     */
    private void createList(ListView listView,
                            final ArrayList<Product> productList) {

        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return productList.size();
            }

            @Override
            public Object getItem(int arg0) {
                return null;
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }

            @Override
            public View getView(final int position, View converView, ViewGroup arg2) {

                // Each call inflates a fresh cell and does not reuse converView.
                final LayoutInflater inflater = getActivity()
                        .getLayoutInflater();

                final View productCell = inflater.inflate(
                        R.layout.product_cell, arg2, false);
                TextView productName = (TextView) productCell
                        .findViewById(R.id.productName);
                TextView productDetail = (TextView) productCell
                        .findViewById(R.id.productDetail);
                ImageView product = (ImageView) productCell
                        .findViewById(R.id.productPic);



                // Name and description come straight from the product at this row's position.
                productName.setText(productList.get(position).getName());
                productDetail.setText(productList.get(position).getDescription());


                Log.d("product name", productList.get(position).getName());
                Log.d("product URL", productList.get(position).getImgURL());





                // The AQuery is scoped to this cell so that id(R.id.productPic) finds this row's
                // image view; the shared aq field is overwritten on every row.
                aq = new AQuery(getActivity(), productCell);
                // getCachedFile returns null when the URL has no cached file, which selects the
                // last branch below.
                File file = aq.getCachedFile(productList.get(position).getImgURL());
                // Three cases: cached and flagged for update loads from the URL, cached and
                // current loads the file, and uncached loads from the URL; every path asks for a
                // target width of 200.
                if (file != null) {


                    //Check Cache Updates
                    if (productList.get(position).getNeedUpdate()) {
                        // Arguments are URL, no memory cache, file cache on, target width 200 and
                        // no fallback image.
                        aq.id(R.id.productPic).image(productList.get(position).getImgURL(), false, true, 200, 0);
                    }


                    //GET Cache
                    else {
                        aq.id(R.id.productPic).image(file, 200);
                    }
                }

                //No Cache
                else {
                    aq.id(R.id.productPic).image(productList.get(position).getImgURL(), false, true, 200, 0);
                }




                // After the branch, the same view is also given the URL with memory cache off,
                // file cache on and no target width.
                aq.id(R.id.productPic).image((productList.get(position).getImgURL()), false, true);

                return productCell;
            }

        };

        listView.setAdapter(adapter);

    }


    /**
     * Closes any loading or earlier failure dialog and shows a non-cancelable failure dialog.
     * Confirm only closes it. Reconnect shows a new loading dialog and posts run again on
     * mThreadHandler.
     */
    private void noConnectionDialog(final Runnable run) {

        if (daloading != null)
            daloading.dismiss();

        if (danoconnection != null)
            danoconnection.dismiss();

        danoconnection = new Dialog(getActivity());
        danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        danoconnection.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        danoconnection.setContentView(R.layout.connection_fail);
        danoconnection.setCancelable(false);
        Button confirm = (Button) danoconnection
                .findViewById(R.id.confirm_connection_fail);
        confirm.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (danoconnection != null)
                    danoconnection.dismiss();
            }
        });
        Button reconnect = (Button) danoconnection
                .findViewById(R.id.reconnect);
        reconnect.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {


                if (daloading != null)
                    daloading.dismiss();

                if (danoconnection != null)
                    danoconnection.dismiss();

                if (daloading != null)
                    daloading.dismiss();

                daloading = new Dialog(getActivity());
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();

                // The retry runs on the background thread, so it needs a thread that onDestroyView
                // has not yet quit.
                mThreadHandler.post(run);

            }
        });
        danoconnection.show();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // quit stops the looper without running queued runnables; a PRODUCT message already sent
        // to mHandler is still delivered on the main thread.
        mThread.quit();
    }


}
