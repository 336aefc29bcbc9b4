/*
 * Shows a scrolling list of reward offers fetched from a server and sends each tap to a detail
 * screen, a browser or a rewarded Vungle video. The first onResume asks the server for a package
 * list, reports which of those packages are installed, and then loads the list; later resumes only
 * reload it. Closing or going back runs the same package report and then finishes. A video starts
 * in startVungle, which stores the ad number and points; the listener only raises a flag, and the
 * next onResume sends the view to the server. AdAdapter maps flat positions onto four row kinds
 * using banner sequence numbers and a computed completed-header index.
 */
package com.brabelor.lib;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.http.api.BannerItem;
import com.brabelor.http.api.BaseResult;
import com.brabelor.http.api.CompleteItem;
import com.brabelor.http.api.ResAdList;
import com.brabelor.http.api.ResGetPackages;
import com.brabelor.http.api.ResGetVungle;
import com.brabelor.http.util.DialogUtil;
import com.brabelor.http.util.GrayscaleTransformation;
import com.squareup.picasso.Picasso;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdSyncList extends AppCompatActivity {

    /**
     * Created on the first successful list response and then refreshed in place through setData,
     * so the RecyclerView gets an adapter only once.
     */
    private AdAdapter mAdAdapter;
    /**
     * mAdId comes from default preferences and is empty if missing; mDkey is the
     * AES_Util-encrypted device id and stays null if encryption throws; mCsUrl is overwritten by
     * each successful reload and opened by the footer.
     */
    private String mPartnerId, mAdId, mUid, mPubIdx, mDkey, mCsUrl;
    private RecyclerView mRvAdList;
    private CoordinatorLayout mRootView;
    /**
     * Set by startVungle from the server response, together with mAdNo, and sent back unchanged in
     * onResume's setVungle call.
     */
    private int mVunglePoint;
    /**
     * Raised by the Vungle listener and cleared in onResume before reporting, so each watched
     * video is reported at most once.
     */
    private boolean mIsVideoView = false;
    /**
     * True only until the first onResume; it chooses between the package check with a target and a
     * plain reload.
     */
    private boolean mIsStart = true;

    private static final String BASE_URL = "base_url";
    /**
     * Six uppercase hex digits of the manifest title bar color with alpha removed, for example
     * 0xFF3366CC gives "3366CC"; it stays null when no color is configured and is passed on to the
     * detail screen.
     */
    private String mTitleColor;

    // Vungle
    final VunglePub vunglePub = VunglePub.getInstance();
    // SDK's event listeners
    private final EventListener vungleListener = new EventListener() {
        @Override
        public void onAdEnd(boolean wasSuccessfulView) {
        }

        @Override
        public void onAdStart() {
        }

        @Override
        public void onAdUnavailable(String reason) {
        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
            // the view is reported to the server in onResume
            mIsVideoView = true;
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
        }
    };
    private int mAdNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance is closed instead of restored; finish() does not return early, so
        // the setup below still runs.
        if (savedInstanceState != null) {
            finish();
        }
        setContentView(R.layout.as2_sdk_ad_list);

        mRootView = (CoordinatorLayout) findViewById(R.id.root_layout);

        // Must come after setContentView because it looks up the toolbar and list views, and it
        // reads the title extra itself.
        initLayout();

        mAdId = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_adver_id", "");

        mPartnerId = getIntent().getStringExtra("com.brabelor.partner_no");
        mUid = getIntent().getStringExtra("com.brabelor.uid_num");
        mPubIdx = getIntent().getStringExtra("com.brabelor.pub_idx");
        String devId = getIntent().getStringExtra("com.brabelor.device_id");

        // If encryption throws, mDkey stays null and is sent that way in the Vungle request.
        try {
            mDkey = AES_Util.encrypt(devId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is registered right after init so that video events can raise mIsVideoView
        // while the ad covers this activity.
        vunglePub.init(this, "YOUR_VUNGLE_APP_ID");
        vunglePub.setEventListeners(vungleListener);

        // Marks the ad list as no longer starting. BrabelorSession holds this state outside the
        // activity.
        BrabelorSession.setIsStartedAdList(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        vunglePub.onResume();
        // Playing a video pauses this activity, so the view is reported on return, using the ad
        // number and points that startVungle saved.
        if (mIsVideoView) {
            mIsVideoView = false;
            AdSyncApiService apiService = HttpManager.getInstance().getApiService();
            Call<BaseResult> call = apiService.setVungle(mPartnerId, mUid, mAdNo, mVunglePoint);
            call.enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    BaseResult result = response.body();
                    if (result.getResult()) {
                        LogUtil.d("set Vungle ok : " + result.getResultCode());
                    } else {
                        LogUtil.e("set Vungle error : " + result.getResultMesg());
                        Utils.showErrorToast(AdSyncList.this, result);
                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    LogUtil.e("set Vungle failed : " + t.getMessage());
                }
            });
            // The toast appears at once, before the server answers.
            Toast.makeText(this, R.string.vungle_completed, Toast.LENGTH_SHORT).show();
        }
        // The "61" target is non-null, so checkPackages ends in reload rather than finish; later
        // resumes reload directly so changes from detail screens or videos show up.
        if (mIsStart) {
            checkPackages("61");
            mIsStart = false;
        } else {
            reload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        vunglePub.onPause();
    }

    /**
     * Fetches the list for the partner, user and publisher; on success it builds or refreshes the
     * adapter and stores the support URL; on an API error it shows a toast and the current rows
     * stay.
     */
    private void reload() {
        AdSyncApiService apiService = HttpManager.getInstance().getApiService();
        Call<ResAdList> call = apiService.getAdList(mPartnerId, mUid, mPubIdx);
        call.enqueue(new Callback<ResAdList>() {
            @Override
            public void onResponse(Call<ResAdList> call, Response<ResAdList> response) {
                ResAdList resAdList = response.body();
                if (!resAdList.getResult()) {
                    LogUtil.e("Get AdList API Error : " + resAdList.getResultMesg());
                    Utils.showErrorToast(AdSyncList.this, resAdList);
                } else {
                    if (mAdAdapter == null) {
                        mAdAdapter = new AdAdapter(resAdList.getAdList(), resAdList.getBannerList(), resAdList.getCompleteList(), resAdList.getSavePoint());
                        mRvAdList.setAdapter(mAdAdapter);
                    } else {
                        mAdAdapter.setData(resAdList.getAdList(), resAdList.getBannerList(), resAdList.getCompleteList(), resAdList.getSavePoint());
                        // setData has already recomputed the sizes and banner positions, so a full
                        // refresh is needed because the row count may change.
                        mAdAdapter.notifyDataSetChanged();
                    }
                    mCsUrl = resAdList.getCsUrl();
                }
            }

            @Override
            public void onFailure(Call<ResAdList> call, Throwable t) {
                LogUtil.e("get AdList API Fail : " + t.getMessage());
                Toast.makeText(AdSyncList.this, R.string.err_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initLayout() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.a2_sdk_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Cleared because a custom serif TextView inside the toolbar shows the title instead.
            ab.setTitle("");
        }

        TextView tvTitle = (TextView) toolbar.findViewById(R.id.as2_sdk_title);
        tvTitle.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        tvTitle.setText(getIntent().getStringExtra("com.brabelor.title"));

        mRvAdList = (RecyclerView) findViewById(R.id.as2_sdk_ad_list);
        mRvAdList.setLayoutManager(new LinearLayoutManager(this));

        ImageButton ibClose = (ImageButton) findViewById(R.id.as2_sdk_close);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPackages(null);
            }
        });

        // Metadata getInt returns 0 for a missing key, and 0 is taken to mean no custom color.
        int title_bar_color = 0;
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                title_bar_color = app.metaData.getInt("title_bar_color");
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (title_bar_color != 0) {
            toolbar.setBackgroundColor(title_bar_color);
            // The mask keeps only the RGB bits, so the string never includes alpha.
            mTitleColor = String.format("%06X", 0xFFFFFF & title_bar_color);
        }
    }

    @Override
    public void onBackPressed() {
        checkPackages(null);
    }

    /**
     * Gets package names from the server, posts back a matching string of installed flags, then
     * finishes when target is null (close button or back) or reloads otherwise. The set step
     * finishes or reloads the same way whether it succeeds or fails; a failed get finishes at
     * once.
     */
    private void checkPackages(final String target) {
        final AdSyncApiService apiService = HttpManager.getInstance().getApiService();
        Call<ResGetPackages> call = apiService.getPackages(mUid, mAdId, target);
        call.enqueue(new Callback<ResGetPackages>() {
            @Override
            public void onResponse(Call<ResGetPackages> call, Response<ResGetPackages> response) {
                final ResGetPackages resGetPackages = response.body();
                // finish() does not stop this callback, so the installed check and the set call
                // below still happen.
                if (!resGetPackages.getResult()) {
                    LogUtil.e("get packages API Failed : " + resGetPackages.getResultMesg());
                    Utils.showErrorToast(AdSyncList.this, resGetPackages);
                    finish();
                }

                // One character per server package name, in the server's order, so the server can
                // match flags to names by position.
                final String packageInstalled = checkInstallPackage(resGetPackages.getData());

                Call<BaseResult> callSet = apiService.setPackages(resGetPackages.getPackageNum(), mUid, mAdId, packageInstalled);
                callSet.enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        LogUtil.d("set packages success");
                        if (target == null) {
                            finish();
                        } else {
                            reload();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        LogUtil.e("set packages API Failed : " + t.getMessage());
                        if (target == null) {
                            finish();
                        } else {
                            reload();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResGetPackages> call, Throwable t) {
                LogUtil.e("get packages API Failed : " + t.getMessage());
                finish();
            }
        });
    }

    /**
     * For each name, a successful getPackageInfo adds "1" and NameNotFoundException adds "0"; a
     * null list gives an empty string. Example: ["a", "b"] with only b installed gives "01".
     */
    private String checkInstallPackage(List<String> packages) {
        String res = "";
        if (packages != null) {
            PackageManager pm = getPackageManager();
            for (String packageName : packages) {
                try {
                    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    res += "1";
                } catch (PackageManager.NameNotFoundException e) {
                    res += "0";
                }
            }
        }
        return res;
    }

    /**
     * Records a click on an install-type ad before its detail opens. Detail opens only when the
     * result is true and the code is below 3000: result true with code 3001 shows an error toast
     * instead. A network failure still opens the detail.
     */
    private void setCpi(final AdItem adItem) {
        HttpManager httpManager = HttpManager.getInstance();
        AdSyncApiService apiService = httpManager.getApiService();
        Call<BaseResult> call = apiService.setCpi(String.valueOf(adItem.getAdNo()), mUid, mPartnerId,
                getIntent().getStringExtra("com.brabelor.device_id"), mAdId);
        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                BaseResult resBody = response.body();
                LogUtil.d("set cpi API Res = " + resBody.getResult());
                if (!(resBody.getResult() && resBody.getResultCode() < 3000)) {
                    LogUtil.e("Set CPI API Failed : " + resBody.getResultMesg());
                    Utils.showErrorToast(AdSyncList.this, resBody);
                } else {
                    checkAgeLimitAndStartDetail(adItem);
                }
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                LogUtil.e("set cpi API Failed : " + t.getMessage());
                checkAgeLimitAndStartDetail(adItem);
            }
        });
    }

    /**
     * Ads with a positive age limit first show a confirm dialog with the ad's alert text; only the
     * positive button opens the detail, and the null negative listener just closes the dialog.
     */
    private void checkAgeLimitAndStartDetail(final AdItem adItem) {
        if (adItem.getAgeLimit() > 0) {
            DialogUtil.getInsance(this).showMessageConfirm(adItem.getAlertMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo());
                }
            }, null);
        } else {
            startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo());
        }
    }

    /**
     * Opens FreePangPang for the given URL and ad number, passing on the customer id, title and
     * test flag from this activity's own intent along with the stored publisher, user and title
     * color. The footer calls it with ad number 0.
     */
    private void startDetailWeb(String detUrl, int adNo) {
        Intent intent = new Intent(this, FreePangPang.class);
        intent.putExtra("com.brabelor.det_url", detUrl);
        intent.putExtra("com.brabelor.cust_id", getIntent().getStringExtra("com.brabelor.cust_id"));
        intent.putExtra("com.brabelor.pub_idx", mPubIdx);
        intent.putExtra("com.brabelor.uid_num", mUid);
        intent.putExtra("com.brabelor.title", getIntent().getStringExtra("com.brabelor.title"));
        intent.putExtra("com.brabelor.ad_no", adNo);
        intent.putExtra("com.brabelor.title_color", mTitleColor);
        intent.putExtra("com.brabelor.test", getIntent().getBooleanExtra("com.brabelor.test", false));

        startActivity(intent);
    }

    /**
     * Asks the server for a video ad using the encrypted device key. On success it saves the ad
     * number and points for the later report and plays an incentivized ad tagged with a user id
     * such as "partner_id:P1|uid_num:U9|ad_no:42". An API error shows a toast; a network failure
     * is only logged.
     */
    private void startVungle() {
        AdSyncApiService service = HttpManager.getInstance().getApiService();
        Call<ResGetVungle> call = service.getVungle(mPartnerId, mUid, mDkey, mAdId);
        call.enqueue(new Callback<ResGetVungle>() {
            @Override
            public void onResponse(Call<ResGetVungle> call, Response<ResGetVungle> response) {
                ResGetVungle res = response.body();
                if (res.getResult()) {
                    AdConfig overrideConfig = new AdConfig();
                    overrideConfig.setIncentivized(true);

                    mAdNo = res.getAdNo();
                    // The default locale is passed explicitly because %d formatting depends on it.
                    String userId = String.format(Locale.getDefault(), "partner_id:%s|uid_num:%s|ad_no:%d", mPartnerId, mUid, mAdNo);
                    mVunglePoint = res.getPointNo();

                    overrideConfig.setIncentivizedUserId(userId);

                    vunglePub.playAd(overrideConfig);
                } else {
                    LogUtil.e("Get Vungle API response err : " + res.getResultMesg());
                    Utils.showErrorToast(AdSyncList.this, res);
                }
            }

            @Override
            public void onFailure(Call<ResGetVungle> call, Throwable t) {
                LogUtil.e("Get Vungle API fail : " + t.getMessage());
            }
        });
    }

    /**
     * Logical row kinds, each mapped to exactly one VIEW_TYPE constant in getItemViewType.
     */
    private enum ItemType {
        HEADER, AD_ITEM, BANNER, COMPLETE_HEADER, COMPLETED, FOOTER
    }

    /**
     * Row layout: position 0 is the points header; ads fill the positions after it, with banners
     * placed at their sequence numbers; when completed items exist, a section header and the
     * completed rows follow; the last position is always the footer.
     */
    private class AdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ITEM = 1;
        private static final int VIEW_TYPE_BANNER = 2;
        private static final int VIEW_TYPE_COMPLETED_HEADER = 3;
        private static final int VIEW_TYPE_COMPLETED = 4;
        private static final int VIEW_TYPE_FOOTER = 5;

        /**
         * Cached count, recomputed in the constructor and in setData after banner filtering.
         */
        private int mTotalSize;
        private List<AdItem> mAdList;
        private List<BannerItem> mBannerList;
        private List<CompleteItem> mCompleteList;
        /**
         * Adapter positions of banners, in mBannerList order; getAdIndex and getBannerIndex rely
         * on that order and on the positions being ascending.
         */
        private List<Integer> mBannerIndex;
        /**
         * mCompleteHeaderIndex is 0 when there are no completed items; that value is never
         * compared then, because getTypeAfterComplet checks it only for a non-empty list.
         */
        private int mSavePoint, mCompleteHeaderIndex;


        public AdAdapter(List<AdItem> adList, List<BannerItem> bannerList, List<CompleteItem> completeList, int savePoint) {
            mAdList = adList;
            mSavePoint = savePoint;
            mBannerList = bannerList;
            mCompleteList = completeList;
            mBannerIndex = new ArrayList<>();

            // Banner filtering must run before setTotalSize because it removes out-of-range
            // banners from mBannerList and so lowers the count.
            setBannerAndDone();
            setTotalSize();
            LogUtil.d("ad = " + mAdList.size() + ", banner = " + mBannerList.size() + ", complete = " + mCompleteList.size() + ", total size = " + mTotalSize);
        }

        /**
         * Replaces all data and recomputes the layout but sends no change notification; the caller
         * must do that, as reload does.
         */
        public void setData(List<AdItem> adList, List<BannerItem> bannerList, List<CompleteItem> completeList, int savePoint) {
            mAdList = adList;
            mBannerList = bannerList;
            mCompleteList = completeList;
            mSavePoint = savePoint;

            // Cleared first; otherwise positions from the previous data would remain and mark ad
            // rows as banners.
            mBannerIndex.clear();
            setBannerAndDone();
            setTotalSize();
        }

        private void setTotalSize() {
            // Adds 2 for the header and footer, plus 1 for the completed header. Example: 5 ads, 1
            // banner and 3 completed items give 9 + 3 = 12 rows.
            mTotalSize = mAdList.size() + mBannerList.size() + mCompleteList.size();
            if (mCompleteList.isEmpty()) mTotalSize += 2;
            else mTotalSize += 3;
        }

        /**
         * Keeps banners whose sequence is within the ad-plus-banner count measured before removal,
         * and removes the others from the list the server returned. Example: 5 ads and banners at
         * seq 3 and 9 give a limit of 7, so seq 9 is dropped and one banner sits at position 3;
         * the completed header then lands at 5 + 1 + 1 = 7.
         */
        private void setBannerAndDone() {
            int totalAdSize = mAdList.size() + mBannerList.size();
            Iterator<BannerItem> iterator = mBannerList.iterator();
            while (iterator.hasNext()) {
                BannerItem bannerItem = iterator.next();
                if (bannerItem.getSeq() <= totalAdSize) {
                    mBannerIndex.add(bannerItem.getSeq());
                } else {
                    iterator.remove();
                }
            }
            if (mCompleteList.isEmpty()) {
                mCompleteHeaderIndex = 0;
            } else {
                // The extra 1 accounts for the header row at position 0.
                mCompleteHeaderIndex = mAdList.size() + mBannerList.size() + 1;
            }
        }

        @Override
        public int getItemCount() {
            return mTotalSize;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;

            switch (getItemType(position)) {
                case HEADER:
                    viewType = VIEW_TYPE_HEADER;
                    break;
                case BANNER:
                    viewType = VIEW_TYPE_BANNER;
                    break;
                case AD_ITEM:
                    viewType = VIEW_TYPE_ITEM;
                    break;
                case COMPLETE_HEADER:
                    viewType = VIEW_TYPE_COMPLETED_HEADER;
                    break;
                case COMPLETED:
                    viewType = VIEW_TYPE_COMPLETED;
                    break;
                case FOOTER:
                default:
                    viewType = VIEW_TYPE_FOOTER;
                    break;
            }

            return viewType;
        }

        /**
         * The header wins at position 0; banner positions are checked next; all other positions
         * are resolved by the completed-section rules.
         */
        private ItemType getItemType(int position) {
            return position == 0 ? ItemType.HEADER :
                    mBannerList.size() > 0 ?
                            mBannerIndex.contains(position) ? ItemType.BANNER : getTypeAfterComplet(position)
                            : getTypeAfterComplet(position);
        }

        /**
         * With completed items, rows before the header index are ads, that index is the section
         * header, rows before the last one are completed, and the last is the footer. Without
         * them, everything but the last row is an ad. Example: header index 7 and 12 rows give
         * completed rows 8 to 10 and the footer at 11.
         */
        private ItemType getTypeAfterComplet(int position) {
            return mCompleteList.size() > 0 ?
                    position < mCompleteHeaderIndex ? ItemType.AD_ITEM :
                            position == mCompleteHeaderIndex ? ItemType.COMPLETE_HEADER :
                                    position < getItemCount() - 1 ? ItemType.COMPLETED : ItemType.FOOTER
                    : position < getItemCount() - 1 ? ItemType.AD_ITEM : ItemType.FOOTER;
        }

        /**
         * The completed header is built in code as a plain TextView with no layout file; the other
         * kinds are inflated, and the returned holder class matches the view type.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view;

            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    view = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_ad_header, parent, false);
                    holder = new AdHeaderHolder(view);
                    break;
                case VIEW_TYPE_BANNER:
                    view = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_banner, parent, false);
                    holder = new BannerHolder(view);
                    break;
                case VIEW_TYPE_ITEM:
                    view = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_ad, parent, false);
                    holder = new AdHolder(view);
                    break;
                case VIEW_TYPE_COMPLETED_HEADER:
                    TextView tvHeader = new TextView(AdSyncList.this);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // setPadding takes pixels, so this padding does not scale with screen density.
                    tvHeader.setPadding(10, 10, 10, 10);
                    tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tvHeader.setLayoutParams(lp);
                    tvHeader.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                    holder = new CommonHolder(tvHeader);
                    break;
                case VIEW_TYPE_COMPLETED:
                    view = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_completed, parent, false);
                    holder = new CompleteHolder(view);
                    break;
                case VIEW_TYPE_FOOTER:
                    view = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_ad_footer, parent, false);
                    ((TextView) view.findViewById(R.id.guide_enquiry)).setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                    ((TextView) view.findViewById(R.id.adsync)).setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                    holder = new FooterHolder(view);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Uses the same getItemType mapping as getItemViewType, so each cast matches the
            // holder created for that position.
            switch (getItemType(position)) {
                case HEADER:
                    // Groups thousands, for example 12345 becomes "12,345".
                    DecimalFormat formatter = new DecimalFormat("#,###");
                    ((AdHeaderHolder) holder).bindHeader(formatter.format(mSavePoint));
                    break;
                case BANNER:
                    ((BannerHolder) holder).bindBanner(mBannerList.get(getBannerIndex(position)));
                    break;
                case AD_ITEM:
                    // The index into mAdList also sets the row's shading parity, so banners
                    // between ads do not break the alternating colors.
                    int adIndex = getAdIndex(position);

                    ((AdHolder) holder).bindAd(mAdList.get(adIndex), adIndex);
                    break;
                case COMPLETE_HEADER:
                    TextView tvHeader = (TextView) holder.itemView;
                    tvHeader.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                    tvHeader.setText(R.string.completed);
                    tvHeader.setTextColor(Color.parseColor("#ffffff"));
                    tvHeader.setBackgroundColor(Color.parseColor("#747474"));
                    break;
                case COMPLETED:
                    ((CompleteHolder) holder).bindCompleted(mCompleteList.get(position - mCompleteHeaderIndex - 1));
                    break;
                case FOOTER:
                    break;
            }
        }

        /**
         * ad index 는 배너가 끼기 전으로.
         */
        private int getAdIndex(int position) {
            // shift starts at 1 for the header and grows by one for each banner position at or
            // before this row. Example: banners at [3]; position 2 returns 1, and position 4
            // passes the banner and returns 4 - 2 = 2.
            int shift = 1;
            for (int index : mBannerIndex) {
                if (position < index) {
                    return position - shift;
                }
                shift++;
            }
            return position - shift;
        }

        /**
         * Returns the ordinal of this position among banner positions, which is also its index in
         * mBannerList since both were filled in the same pass; it is only called for BANNER rows,
         * so the fall-through count is not reached then.
         */
        private int getBannerIndex(int position) {
            int count = 0;
            for (int index : mBannerIndex) {
                if (position == index) {
                    return count;
                }
                count++;
            }
            return count;
        }

    }

    private class CommonHolder extends RecyclerView.ViewHolder {
        public CommonHolder(View itemView) {
            super(itemView);
        }
    }

    private class AdHeaderHolder extends RecyclerView.ViewHolder {
        /**
         * The red span starts at character 3 of the formatted title string and covers
         * point.length() characters, so it lines up with the number only if the format resource
         * puts it at that offset.
         */
        private static final int START_POINT = 3;
        private TextView mTvTotalPoint;


        public AdHeaderHolder(View itemView) {
            super(itemView);
            mTvTotalPoint = (TextView) itemView.findViewById(R.id.total_point);
            mTvTotalPoint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            ((TextView) itemView.findViewById(R.id.header_adsync)).setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        }

        public void bindHeader(String point) {
            // Example: point "12,345" gives a span from 3 to 9.
            SpannableString totalPoint = new SpannableString(getString(R.string.title_total_point, point));
            totalPoint.setSpan(new ForegroundColorSpan(Color.parseColor("#ca0d16")),
                    START_POINT, START_POINT + point.length(),
                    0);

            mTvTotalPoint.setText(totalPoint);
        }
    }

    private class AdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AdItem mAdItem;
        private ImageView mIvThumb, mIvIconNew;
        private TextView mTvTitle, mTvAction, mTvPoint, mTvNotApplied;

        public AdHolder(View itemView) {
            super(itemView);

            mIvThumb = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            mIvIconNew = (ImageView) itemView.findViewById(R.id.ic_new);
            mTvNotApplied = (TextView) itemView.findViewById(R.id.ic_not_applied);
            mTvTitle = (TextView) itemView.findViewById(R.id.ad_title);
            mTvAction = (TextView) itemView.findViewById(R.id.ad_action);
            mTvPoint = (TextView) itemView.findViewById(R.id.ad_point);

            mTvTitle.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            mTvAction.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            mTvPoint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            mTvNotApplied.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            ((TextView) itemView.findViewById(R.id.ad_point_txt)).setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            itemView.setOnClickListener(this);
        }

        public void bindAd(AdItem item, int position) {
            mAdItem = item;
            // Picasso loads the thumbnail asynchronously and takes care of reusing the view.
            Picasso.with(AdSyncList.this).load(item.getThumbImg()).into(mIvThumb);
            mTvTitle.setText(item.getAdSubject());
            mTvAction.setText(item.getAdAction());
            // setBackground exists only from API 16; older versions use setBackgroundDrawable with
            // the same drawable.
            if (Build.VERSION.SDK_INT >= 16) {
                mTvAction.setBackground(getBgDrawable(item.getColor()));
            } else {
                mTvAction.setBackgroundDrawable(getBgDrawable(item.getColor()));
            }
            mTvPoint.setText(item.getFrontPoint());
            if (item.getColor() != null) {
                mTvPoint.setTextColor(Color.parseColor(item.getColor()));
            }

            // Click code 0 shows the new badge unless the ad number appears in the stored
            // "key_ad_no" string; code 10 shows the not-applied tag; any other code hides both.
            switch (item.getClickCode()) {
                case 0:
                    String adList = PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext()).getString("key_ad_no", "");
                    if (adList.contains(String.valueOf(item.getAdNo()))) {
                        mIvIconNew.setVisibility(View.GONE);

                    } else {
                        mIvIconNew.setVisibility(View.VISIBLE);
                    }
                    mTvNotApplied.setVisibility(View.GONE);
                    break;
                case 10:
                    mIvIconNew.setVisibility(View.GONE);
                    mTvNotApplied.setVisibility(View.VISIBLE);
                    break;
                default:
                    mIvIconNew.setVisibility(View.GONE);
                    mTvNotApplied.setVisibility(View.GONE);
                    break;
            }

            if (position % 2 == 0) {
                itemView.setBackgroundColor(ContextCompat.getColor(AdSyncList.this, R.color.light_gray));
            } else {
                itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            }

        }

        /**
         * Builds a rounded rectangle filled with the ad's color, or white when it is null; the
         * eight radii are x and y pairs for the four corners, 4 pixels each.
         */
        private Drawable getBgDrawable(String color) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            if (color == null) {
                shape.setColor(Color.parseColor("#ffffff"));
            } else {
                shape.setColor(Color.parseColor(color));
            }
            shape.setCornerRadii(new float[]{4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f});

            return shape;
        }

        @Override
        public void onClick(View v) {
            // Ads with click code 10 and action type "I" go through setCpi, which opens the detail
            // only after the server accepts or the network fails; all others go straight to the
            // age check.
            if (mAdItem.getClickCode() == 10 && mAdItem.getAdActionType().equals("I")) {
                setCpi(mAdItem);
            } else {
                checkAgeLimitAndStartDetail(mAdItem);
            }
        }
    }

    private class BannerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Banners with this ad type start a Vungle video; every other banner opens its URL with an
         * ACTION_VIEW intent.
         */
        private final int AD_TYPE_VUNGLE = 38;
        private String mUrl;
        private ImageView mOnImage;
        private BannerItem mBannerItem;

        public BannerHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        /**
         * Loads both the normal and the "on" images but hides the "on" one until a tap, and keeps
         * the URL and item for the click handler.
         */
        public void bindBanner(BannerItem bannerItem) {
            Picasso.with(AdSyncList.this).load(bannerItem.getThumbImg())
                    .into(((ImageView) itemView.findViewById(R.id.img_banner)));

            mOnImage = (ImageView) itemView.findViewById(R.id.img_banner_on);
            Picasso.with(AdSyncList.this).load(bannerItem.getThumbImgOn()).into(mOnImage);
            mOnImage.setVisibility(View.GONE);

            mUrl = bannerItem.getAdUrl();
            mBannerItem = bannerItem;
        }

        @Override
        public void onClick(View v) {
            // The highlight stays visible until the row is bound again.
            mOnImage.setVisibility(View.VISIBLE);
            if (mBannerItem.getAdType() == AD_TYPE_VUNGLE) {
                startVungle();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                startActivity(intent);
            }

        }
    }

    /**
     * Opens the support URL from the latest reload through the detail screen, with ad number 0.
     */
    private class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public FooterHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            startDetailWeb(mCsUrl, 0);
        }
    }

    private class CompleteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mIvThumb;
        private TextView mTvTitle;
        private TextView mTvPoint;
        private String mDetUrl;
        private int mAdNo;

        public CompleteHolder(View itemView) {
            super(itemView);

            mIvThumb = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            mTvTitle = (TextView) itemView.findViewById(R.id.ad_title);
            mTvPoint = (TextView) itemView.findViewById(R.id.ad_point);

            mTvTitle.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            mTvPoint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            ((TextView) itemView.findViewById(R.id.enquiry)).setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

            itemView.setOnClickListener(this);
        }

        /**
         * Completed thumbnails are shown in grayscale through GrayscaleTransformation, and the
         * detail URL and ad number are kept so a tap reopens that ad's detail.
         */
        public void bindCompleted(CompleteItem item) {
            Picasso picasso = Picasso.with(AdSyncList.this);
            picasso.load(item.getThumbImg())
                   .transform(new GrayscaleTransformation(picasso)).into(mIvThumb);
            mTvTitle.setText(item.getAdSubject());
            String point = getString(R.string.complete_point, item.getFrontPoint());
            mTvPoint.setText(point);
            mDetUrl = item.getDetUrl();
            mAdNo = item.getAdNo();
        }

        @Override
        public void onClick(View v) {
            startDetailWeb(mDetUrl, mAdNo);
        }
    }

}
