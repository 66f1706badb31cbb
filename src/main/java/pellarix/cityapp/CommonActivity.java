/*
 * Acts as the shared base for the app's screens. On creation it takes the city from the
 * application object, fills screen size and version info once per process, and reads the title
 * from the launching intent. Each setContentView call then builds the title bar from the title
 * fields. Images go through the shared ImageLoader, and size-specific loads record their
 * memory-cache keys so onDestroy can release them. Dialogs are built on demand by id,
 * isShownProgress keeps showProgress and dismissProgress paired, and MyAsyTask wraps background
 * work in that progress dialog. Location updates follow onResume and onPause only when mUseGps is
 * set, which needs createLocationManager to have run first.
 */
package pellarix.cityapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gonglve.nn.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import edu.down.viking.dao.Dao;
import edu.down.viking.service.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import pellarix.cityapp.activity.AboutActivity;
import pellarix.cityapp.activity.BookingActivity;
import pellarix.cityapp.activity.DiscussActivity;
import pellarix.cityapp.activity.FavActivity;
import pellarix.cityapp.activity.GuruActivity;
import pellarix.cityapp.activity.InfoActivity;
import pellarix.cityapp.activity.MoreActivity;
import pellarix.cityapp.activity.PlacesSlidMenuMapActivity;
import pellarix.cityapp.activity.SettingsActivity;
import pellarix.cityapp.activity.SurpriseActivity;
import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.model.City;

public class CommonActivity extends BaseActivity
{
    public static final String TAG = CommonActivity.class.getSimpleName();

    /**
     * Dialog ids start at 100. The exit dialog reuses the base value, progress is 101 and the
     * download notice is 102, and onCreateDialog dispatches on these three values.
     */
    public static final int BASE_DIALOG_ID = 100;
    public static final int EXIT_DIALOG_ID = BASE_DIALOG_ID;
    public static final int PROGRESS_DIALOG_ID = BASE_DIALOG_ID + 1;
    public static final int EXIT_DOWNLOADING_ID = BASE_DIALOG_ID + 2;

    /**
     * Intent extra key for the screen title. onCreate reads it into title_text, and most targets
     * in handleMenuItemTag receive the tapped item's title under it.
     */
    public static final String KEY_TITLE_TEXT = "title_text";

    /**
     * Copied from the application object in onCreate, so it holds whatever city the application
     * had when this screen was created.
     */
    public City city;
    public Dao dao;
    public MyApplication my_application;
    public String title_text;
    /**
     * Drawable ids for the title bar buttons, where zero or less means no button and only the
     * matching divider is hidden. initTitleLayout reads them inside setContentView, so they must
     * be set before that call.
     */
    public int title_left_res_id;
    public int title_right_res_id;
    /**
     * When non-empty, initTitleLayout writes this text into the right-hand title view, read as a
     * TextView.
     */
    public String title_right_text;
    /** 是否使用GPS */
    public boolean mUseGps = false;

    /**
     * 用于退出时释放Bitmap内存。
     */
    public List<String> memoryCacheKey = new ArrayList<String>();
    /**
     * Created only by createLocationManager. The resume, pause and destroy hooks throw if mUseGps
     * is true while this is still null.
     */
    private MyLocationManager mLocationManager;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared by every image load on this screen. Its list of already shown URIs is static, so an
     * image fades in only the first time its URI appears anywhere in the process.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Keeps repeated showProgress calls from opening the dialog twice. It is reset by
     * dismissProgress and by the dialog's dismiss listener.
     */
    private boolean isShownProgress = false;
    public String myTag;
    private Toast myToast;
    /**
     * Images are cached in memory and on disc and decoded as RGB_565, which uses two bytes per
     * pixel instead of four for ARGB_8888. They are scaled down by an integer sample size and
     * faded in over 300 ms.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheOnDisc()
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();

    /**
     * 退出 APP 时的处理
     */
    public void exitApp() {}

    /**
     * Does nothing for null or already recycled bitmaps, so calling it twice on the same bitmap
     * has no further effect.
     */
    public void bitmapRecycle(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    public void call(String phone_number) {
        // ACTION_CALL places the call directly rather than opening the dialer, and it needs the
        // CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                + phone_number));
        startActivity(intent);
    }

    public void clearDiscCache() {
        imageLoader.clearDiscCache();
    }

    public void clearMemoryCache() {
        imageLoader.clearMemoryCache();
    }

    /**
     * 释放内存
     */
    public void clearBitmapinMemoryCache(List<String> memoryCacheUrlKeys){
        // onDestroy calls this with memoryCacheKey, the keys gathered by the sized imageDownload
        // overload, and clears the list afterwards.
        imageLoader.clearMemoryCacheBitmap(memoryCacheUrlKeys);
    }

    public void TclearBitmapinMemoryCache(List<String> memoryCacheUrlKeys,int DataId){
        imageLoader.TclearMemoryCacheBitmap(memoryCacheUrlKeys, DataId);
    }

    public void createLocationManager(Handler locationHandler) {
        // Must run before the first onResume when mUseGps is true, otherwise enableMyLocation
        // throws.
        mLocationManager = new MyLocationManager(this, locationHandler);
        mLocationManager.create();
    }

    /**
     * 删除
     */
    public void deleteFavPlace(String id, String en_city_name) {
        // Delegates to the application's place helper, keyed by place id and English city name.
        my_application.placeHelper.delete(id, en_city_name);
    }

    /**
     * 取消的时间进度对话框。
     */
    public void dismissProgress() {
        // Uses removeDialog rather than dismissDialog, so the cached ProgressDialog is dropped and
        // onCreateDialog builds a fresh one on the next showProgress.
        if (isShownProgress) {
            removeDialog(PROGRESS_DIALOG_ID);
            isShownProgress = false;
        }
    }

    /**
     * Send E-Mail
     */
    public void email(String subject, String body, String address) {
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        // The wildcard type lets the chooser offer any app that accepts ACTION_SEND. The address
        // goes in as a one-element array because EXTRA_EMAIL takes a String array.
        i.setType("*/*");
        startActivity(Intent.createChooser(i, getString(R.string.send_mail)));
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the closing transition: the revealed screen gets no enter animation and this
        // one pushes out to the right.
        overridePendingTransition(0, R.anim.push_right_out);
    }

    /**
     * 获取指定城市收藏的地点
     */
    public List<Object> getFavitedPlace(String en_city_name) {
        // The result is read from the helper's place_list field after the query, so this method
        // depends on queryAll storing its rows there.
        my_application.placeHelper.queryAll(en_city_name);
        return my_application.placeHelper.place_list;
    }

    /**
     * 获取对应城市，地点等等的地点集合
     */
    public List<Object> getFavitedPlace(String id, String en_city_name) {
        // Same pattern as the city-wide query, filtered by place id as well.
        my_application.placeHelper.queryId(id, en_city_name);
        return my_application.placeHelper.place_list;
    }

    public String getPlaceStaticImageUrl(City.CityPlace place) {
        // The height is three quarters of the screen width, giving a 4:3 image. On a
        // 1080-pixel-wide screen the size is 1080x810 after integer division.
        return getStaticImageUrl(place.latitude, place.longitude, my_application.screen_width, my_application.screen_width * 3 / 4);
    }

    public String getPlaceStaticImageUrl(City.CityPlace place, int width, int high) {
        return getStaticImageUrl(place.latitude, place.longitude, width, high);
    }

    public String getShareContent(String titleInfo, String contentInfo,
            String shareURL) {
        // The format resource receives four values in order: title, content, the current city's
        // zh_city_name and the link.
        return String.format(
                getString(R.string.share_content_format), titleInfo,
                contentInfo, city.zh_city_name, shareURL);
    }

    /**
     * Only the first four arguments are used by the pattern; %f prints six decimals, so latitude
     * 31.2 becomes 31.200000, with a point in every locale.
     */
    public String getStaticImageUrl(double latitude, double longitude, int width, int hight) {
        // For 31.2, 121.5 at 1080x810, the query becomes
        // center=31.200000,121.500000&zoom=12&size=1080x810.
        return String.format(Locale.US,
                "http://maps.googleapis.com/maps/api/staticmap?center=" +
                "%1$f,%2$f&zoom=12&size=%3$dx%4$d&sensor=false", latitude, longitude, width, hight, latitude, longitude);
    }

    /**
     * 从InputStream中读取String
     */
    public String getString(InputStream http_stream) throws IOException {
        // Uses the platform default charset. Each line gets "\r\n" appended, so the result always
        // ends with a line break unless the stream is empty.
        // A read that fails midway throws to the caller rather than returning a shorter text.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(http_stream));
        StringBuilder sb = new StringBuilder();

        String http_string;

        try {
            while ((http_string = bufferedReader.readLine()) != null) {
                sb.append(http_string + "\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after logging, and the finally block still closes the
            // stream before it reaches the caller.
            throw e;
        } finally {
            try {
                // A failed close is only logged, so it does not replace the text already read or
                // the exception already thrown.
                http_stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Always opens the topics list with a fixed all-cities title. Unlike the feature entry in
     * handleMenuItemTag, it does not finish the current screen.
     */
    public void gotoTopics() {
        Intent i = new Intent(getApplicationContext(), TopicsActivity.class);
        i.putExtra(KEY_TITLE_TEXT, "全部城市");
        startActivity(i);
    }

    /**
     * 处理菜单方法
     */
    public boolean handleMenuItemTag(String tag, String title) {
        boolean handled = false;
        // Nothing happens for the literal string "null" or when the tag contains this screen's own
        // myTag, so choosing the current screen's entry does not relaunch it. Keywords are tested
        // with contains in the order below, so a tag holding both map and info opens the map.
        if (!tag.equals("null") && !tag.contains(myTag)) {
            Intent i = null;
            if (tag.contains("feature")) {
                i = new Intent(getApplicationContext(), TopicsActivity.class);
                i.putExtra(KEY_TITLE_TEXT, "全部城市");
            } else if (tag.contains("guru")) {
                i = new Intent(getApplicationContext(), GuruActivity.class);
                i.putExtra(KEY_TITLE_TEXT, title);
            } else if (tag.contains("map")) {
                // Without the maps API this returns false and leaves the current screen open.
                if (!my_application.containsGoogleMapApi) {
                    // 没有谷歌地图 API 时不打开地图
                    return handled;
                }

                i = new Intent(getApplicationContext(), PlacesSlidMenuMapActivity.class);
            } else if (tag.contains("info")) {
                i = new Intent(getApplicationContext(), InfoActivity.class);
                // The tips page address uses the en_name value read from addcolumn, with an empty
                // string as the default.
                i.putExtra("url",
                        "http://guide.example/"
                                + my_application.addcolumn.getString("en_name", "")
                                + "/tips/");
                i.putExtra(KEY_TITLE_TEXT, title);
            } else if (tag.contains("surprise")) {
                i = new Intent(getApplicationContext(), SurpriseActivity.class);
                i.putExtra(KEY_TITLE_TEXT, title);
            } else if (tag.contains("discuss")) {
                i = new Intent(getApplicationContext(), DiscussActivity.class);
                i.putExtra(KEY_TITLE_TEXT, title);
            } else if (tag.contains("fav")) {
                i = new Intent(getApplicationContext(), FavActivity.class);
                i.putExtra(KEY_TITLE_TEXT, title);
            } else if (tag.contains("settings")) {
                i = new Intent(getApplicationContext(), SettingsActivity.class);
                i.putExtra(KEY_TITLE_TEXT, title);
            } else if (tag.contains("about")) {
                i = new Intent(getApplicationContext(), AboutActivity.class);
                i.putExtra(KEY_TITLE_TEXT, title);
            } else if (tag.contains("more")) {
                i = new Intent(getApplicationContext(), MoreActivity.class);
                i.putExtra(KEY_TITLE_TEXT, title);
            } else if (tag.contains("booking")) {
                i = new Intent(getApplicationContext(),
                        BookingActivity.class);
                // The booking page URL comes from the current city's metadata under hotel_link.
                i.putExtra("url", city.city_meta
                        .get("hotel_link"));
                i.putExtra(KEY_TITLE_TEXT, title);
            }

            // A tag that matches none of the keywords throws instead of returning false.
            if (i == null) {
                throw new IllegalArgumentException("i == null");
            }

            // The current screen finishes before the target starts, so menu navigation replaces
            // screens rather than stacking them. The start goes through the overridden
            // startActivity with its slide-in animation.
            finish();
            startActivity(i);

            handled = true;
        }

        return handled;
    }

    /**
     * 下载图片动画
     */
    public void imageDownload(String uri, ImageView imageview) {
        // Loads at the view's own size with the shared options. No cache key is recorded, so
        // onDestroy does not release these bitmaps by key.
        imageLoader.displayImage(uri, imageview , options, animateFirstListener);
    }

    /**
     * 下载正确大小图片 动画
     */
    public void imageDownload(String uri, ImageView imageview,int screenWidth, int screenHeight) {
        // The key is built from the URI and the size derived from the view and the given bounds.
        // It is recorded at most once, keeping memoryCacheKey free of duplicates for the release
        // in onDestroy.
        ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageview, screenWidth, screenHeight);
        if (!memoryCacheKey.contains(MemoryCacheUtil.generateKey(uri, targetSize))) {
            memoryCacheKey.add(MemoryCacheUtil.generateKey(uri, targetSize));
        }
        imageLoader.displayImage(uri, imageview, options, animateFirstListener,screenWidth , screenHeight);
    }

    /**
     * 本地图片存在时加载本地图片，否则加载网络图片
     */
    public void imageDownload(String localUri,String imageUrl, ImageView imageview,int screenWidth, int screenHeight){
        // Opening the asset only tests whether it exists; the stream is closed at once. If it
        // throws, the image falls back to imageUrl.
        if (localUri.startsWith("assets://")) {
            try {
                getAssets().open(
                        localUri.substring(
                                "assets://".length())).close();
                imageDownload(localUri,imageview, screenWidth, screenHeight);
            } catch (Exception e) {
                imageDownload(imageUrl, imageview, screenWidth, screenHeight);
            }
        } else if (localUri.startsWith("file://")) {
            File existFile = new File(
                    localUri
                            .substring(
                                    "file://"
                                            .length()));

            if (existFile.exists()) {
                imageDownload(localUri, imageview, screenWidth, screenHeight);
            } else {
                imageDownload(imageUrl, imageview, screenWidth, screenHeight);
            }
        } else {
            // Any other scheme goes straight to imageUrl.
            imageDownload(imageUrl, imageview, screenWidth, screenHeight);
        }
    }
    /**
     * 初始化标题栏布局
     */
    public void initTitleLayout()
    {
        // Set Text
        if (!TextUtils.isEmpty(title_text))
        {
            setTitleText(title_text);
        }
        // With a drawable set, the left button is shown with it and wired to titleClickListener.
        // Otherwise only the left_line divider is hidden, and that step is skipped when the layout
        // lacks it.
        if (title_left_res_id > 0)
        {
            ImageView left_button = (ImageView) findViewById(R.id.title_left_button);
            left_button.setVisibility(View.VISIBLE);
            left_button.setImageResource(title_left_res_id);
            left_button.setOnClickListener(titleClickListener);
        }
        else
        {
            ImageView left_line = (ImageView) findViewById(R.id.left_line);
            if (left_line != null)
            {
                left_line.setVisibility(View.GONE);
            }
        }
        if (title_right_res_id > 0)
        {
            ImageView right_button = (ImageView) findViewById(R.id.title_right_button);
            right_button.setVisibility(View.VISIBLE);
            right_button.setImageResource(title_right_res_id);
            right_button.setOnClickListener(titleClickListener);
        }
        else
        {
            ImageView right_line = (ImageView) findViewById(R.id.right_line);
            if (right_line != null)
            {
                right_line.setVisibility(View.GONE);
            }
        }
        // Right-hand text uses the same title_right_button id, read as a TextView, and shares the
        // click listener.
        if (!TextUtils.isEmpty(title_right_text))
        {
            TextView right_button = (TextView) findViewById(R.id.title_right_button);
            right_button.setVisibility(View.VISIBLE);
            right_button.setText(title_right_text);
            right_button.setOnClickListener(titleClickListener);
        }
    }

    public void insertFavPlace(String id, String en_city_name)
    {
        my_application.placeHelper.insert(id, en_city_name);
    }

    /**
     * Returns null when the asset cannot be opened. BitmapFactory also returns null for data it
     * cannot decode.
     */
    public Bitmap loadAssetBitmap(String name) {
        InputStream is;
        Bitmap bm = null;
        try {
            is = getAssets().open(name);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
        }

        return bm;
    }

    /**
     * Like loadAssetBitmap, this returns null when the asset cannot be opened. The asset name also
     * serves as the drawable's source name.
     */
    public Drawable loadAssetDrawable(String name) {
        InputStream is;
        Drawable d = null;
        try {
            is = getAssets().open(name);
            d = Drawable.createFromStream(is, name);
            is.close();
        } catch (IOException e) {
        }

        return d;
    }

    /**
     * 删除所有Cookie
     */
    public void removeAllCookie() {
        // CookieSyncManager.createInstance is called first because older platform versions need it
        // before CookieManager is used.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    @Override
    public void setContentView(int layoutResID) {
        // initTitleLayout runs right after inflation. Title fields set before setContentView take
        // effect; later changes need setTitleText or updateRightButton.
        super.setContentView(layoutResID);
        initTitleLayout();
    }

    public void setTitleText(String text) {
        // Empty or null text leaves the title view unchanged, including its visibility.
        if (!TextUtils.isEmpty(text)) {
            TextView title = (TextView) findViewById(R.id.title_text);
            title.setVisibility(View.VISIBLE);
            title.setText(text);
        }
    }

    /**
     * 展示提示对话框。
     */
    public void showExitDialog() {
        // showDialog caches dialogs by id, so onCreateDialog builds the exit dialog once per
        // activity instance.
        showDialog(EXIT_DIALOG_ID, null);
    }

    /**
     * 展示提示对话框。
     */
    public void showDownDialog() {
        showDialog(EXIT_DOWNLOADING_ID, null);
    }

    public void showMyToast(int iconResourceId, int textResourceId) {
        showMyToast(iconResourceId, getString(textResourceId));
    }

    /**
     * Builds the toast view in code: a horizontal rounded panel with an optional icon and bold
     * white 18sp text, shown centered for the short duration.
     */
    public void showMyToast(int iconResourceId, String message_text)
    {
        LinearLayout layout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Padding and margins are raw pixels, not dp, so the same 30 looks smaller on denser
        // screens.
        layout.setPadding(30, 30, 30, 30);
        layout.setBackgroundResource(R.drawable.my_toast_rounded_rectangle);
        layout.setGravity(Gravity.CENTER);

        // Zero or a negative id means no icon, and only the text is added.
        if (iconResourceId > 0)
        {
            ImageView icon = new ImageView(getApplicationContext());
            LinearLayout.LayoutParams icon_lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            icon.setLayoutParams(icon_lp);
            icon.setImageResource(iconResourceId);
            layout.addView(icon);
        }

        TextView text = new TextView(getApplicationContext());
        LinearLayout.LayoutParams text_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        text_lp.leftMargin = 30;
        text.setLayoutParams(text_lp);
        text.setText(message_text);
        text.setTextColor(getResources().getColor(android.R.color.white));
        text.setTextSize(
                TypedValue.COMPLEX_UNIT_SP, 18);
        // Fake bold draws the regular typeface with a synthetic stroke, so no bold font is needed.
        text.getPaint().setFakeBoldText(true);
        layout.addView(text);

        // Cancelling the previous toast first makes rapid calls replace the message instead of
        // queuing one after another.
        if (myToast != null)
        {
            myToast.cancel();
            myToast = null;
        }

        myToast = new Toast(getApplicationContext());
        // The toast is centered, then offset 12 pixels right and 40 pixels down.
        myToast.setGravity(Gravity.CENTER, 12, 40);
        myToast.setDuration(Toast.LENGTH_SHORT);
        myToast.setView(layout);
        myToast.show();
    }

    /**
     * 显示进度对话框
     */
    public void showProgress() {
        // Opens the dialog only while the flag is clear, so several tasks calling showProgress
        // share one dialog. The first dismissProgress closes it for all of them.
        if (!isShownProgress) {
            showDialog(PROGRESS_DIALOG_ID);
            isShownProgress = true;
        }
    }

    /**
     * Goes through the overridden startActivity below, so the push-left animation applies.
     */
    public void startActivity(Class<?> targetActivity) {
        startActivity(new Intent(this, targetActivity));
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Starts made through this method slide in from the left while the current screen fades.
        // startCollectionActivity and startWebActivity call the superclass instead and skip this.
        overridePendingTransition(R.anim.push_left_in, R.anim.fade);
    }

    public void startCollectionActivity(Intent intent) {
        // Calls the superclass directly to skip the custom transition, leaving the platform
        // default.
        super.startActivity(intent);
    }

    public void startWebActivity(Intent intent) {
        super.startActivity(intent);
        // Web screens slide up from the bottom instead.
        overridePendingTransition(R.anim.push_up_in, R.anim.fade);
    }

    /**
     * 更新右标题按钮
     */
    public void updateRightButton(int title_right_res_id) {
        // The parameter shadows the field, which stays unchanged. The click listener is attached
        // only in initTitleLayout, when a right drawable was set before setContentView.
        ImageView right_button = (ImageView) findViewById(R.id.title_right_button);
        right_button.setVisibility(View.VISIBLE);
        right_button.setImageResource(title_right_res_id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast requires the manifest's application class to be MyApplication.
        my_application = (MyApplication) getApplication();
        // Only the reference held at this moment is kept. A later reassignment of the
        // application's city is not seen by this field.
        city = my_application.city;
        dao = new Dao(getApplicationContext());

        // Both init calls fill the shared application fields only if they are unset, so later
        // screens reuse the first screen's values.
        initDisplayMetrics();

        initAppInfo();

        // This is null when the intent has no title extra, and initTitleLayout then leaves the
        // title view unchanged.
        title_text = getIntent().getStringExtra(KEY_TITLE_TEXT);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        final Dialog dialog;

        // Each branch builds the dialog for one id, and unknown ids fall through to the
        // superclass.
        if (EXIT_DIALOG_ID == id)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_exit));
            // The dialog is not cancelable, so back press cannot dismiss it and the user must
            // choose a button.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Stop service
                            Intent intent = new Intent();
                            // Stopping goes through startService with a flag extra of stop, which
                            // the service receives as a start command.
                            intent.setClass(CommonActivity.this, DownloadService.class);
                            intent.putExtra("flag", "stop"); // stop download service
                            startService(intent);

                            // Finished activity
                            Intent it = new Intent();
                            // Other screens close only if they have a receiver for the
                            // finishactivity action. This screen finishes directly.
                            it.setAction("finishactivity");
                            sendBroadcast(it);
                            finish();

                            // Clear memory cache
                            clearMemoryCache();
                        }
                    });

            builder.setNegativeButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });

            dialog = builder.create();
        }
        else if (EXIT_DOWNLOADING_ID == id)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_download));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
        }
        else if (id == PROGRESS_DIALOG_ID)
        {
            ProgressDialog tmp_dialog = new ProgressDialog(this);
            // Back press can cancel it, and the dismiss listener then resets isShownProgress so a
            // later showProgress opens it again.
            tmp_dialog.setCancelable(true);
            tmp_dialog.setOnDismissListener(progressDismissListener);
            tmp_dialog.setMessage(getString(R.string.loading));

            dialog = tmp_dialog;
        }
        else
        {
            dialog = super.onCreateDialog(id, args);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With mUseGps set, the manager is destroyed here. It must already exist, since
        // destroyLocationManager throws otherwise.
        if (mUseGps) {
            destroyLocationManager();
        }
        /**
         * 退出应用的时候释放内存
         */
        clearBitmapinMemoryCache(memoryCacheKey);
        memoryCacheKey.clear();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Location updates run only while the screen is in the foreground: they are enabled in
        // onResume and disabled here.
        if (mUseGps)
        {
            disableMyLocation();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mUseGps)
        {
            enableMyLocation();
        }
    }

    private void destroyLocationManager()
    {
        if (mLocationManager == null)
        {
            throw new IllegalArgumentException("mLocationManager == null");
        }

        mLocationManager.destroy();
    }

    private void disableMyLocation()
    {
        if (mLocationManager == null)
        {
            throw new IllegalArgumentException("mLocationManager == null");
        }

        mLocationManager.disableMyLocation();
    }

    private void enableMyLocation()
    {
        if (mLocationManager == null)
        {
            throw new IllegalArgumentException("mLocationManager == null");
        }

        // A false result is only logged, and the screen carries on without location.
        if (!mLocationManager.enableMyLocation())
        {
            Log.i(TAG, "LocationManager can't enable!");
        }
    }

    private void initAppInfo()
    {
        // Both fields at their defaults means no screen has filled them yet. If the package lookup
        // fails, they stay unset for the next screen to try again.
        if (my_application.version_code == 0 && my_application.version_name == null)
        {
            PackageManager manager = getPackageManager();
            try
            {
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                my_application.version_name = info.versionName;
                my_application.version_code = info.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {}
        }
    }

    /**
     * 获取屏幕宽高和density
     */
    private void initDisplayMetrics()
    {
        // Filled once, in the orientation current at that moment. With a 1080x1920 display at
        // density 3.0, later screens read 1080, 1920 and 3.0 from the application.
        if (my_application.screen_width == 0 && my_application.screen_height == 0)
        {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            my_application.screen_width = dm.widthPixels;
            my_application.screen_height = dm.heightPixels;
            my_application.density = dm.density;
        }
    }

    /**
     * Fades an image in only on the first successful load of its URI. The URI list is static and
     * synchronized, so it is shared by every screen and its loads.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A null failReason logs an empty reason after the separator.
            Log.e(TAG, imageUri + "------" +  (failReason == null ? "" : failReason.toString()));
        }
    }

    /**
     * Covers dismissal by back press, which bypasses dismissProgress and would otherwise leave the
     * flag set so showProgress no longer opens the dialog.
     */
    private final DialogInterface.OnDismissListener progressDismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            if (isShownProgress)
            {
                isShownProgress = false;
            }
        }
    };

    private final View.OnClickListener titleClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Only the left button acts, and its action depends on the drawable it shows: the back
            // drawable acts as back, and the close drawable finishes with a slide-down exit. The
            // right button has this listener but no branch here.
            if (R.id.title_left_button == v.getId() && title_left_res_id == R.drawable.back_btn_bg)
            {
                // Back pressed
                onBackPressed();
            }
            else if (R.id.title_left_button == v.getId()
                    && title_left_res_id == R.drawable.nav_btn_close)
            {
                // Close pressed
                finish();
                // This comes after finish, which has already set the push-right transition, and
                // requests the slide-down exit in its place.
                overridePendingTransition(0, R.anim.slide_down_out);
            }

        }
    };

    /**
     * Non-static inner class, so each task drives its own activity's progress dialog: shown before
     * the work and dismissed after a normal result.
     */
    public abstract class MyAsyTask extends AsyncTask<Object, String, String>
    {
        public void cancel()
        {
            // Cancels the task if it is not cancelled yet.
            if (!isCancelled())
            {
                // cancel(false) lets a running doInBackground finish instead of interrupting it.
                // onPostExecute is then skipped, so the progress dialog stays open until dismissed
                // some other way.
                cancel(false);
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            dismissProgress();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            showProgress();
        }
    }
}
