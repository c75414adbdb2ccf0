/*
 * Shows the monthly issues of one book collection as a two-column list and lets the user download,
 * pause, resume, delete and open each issue as a password-protected PDF. On create it picks a
 * download manager for the current user and collection, posts an encrypted request for the issue
 * list, and on reply reconciles every issue with the saved download records and the files on disk
 * before building the adapter. Each list row shows two issues through one view holder, and
 * download callbacks hold that holder through a weak reference so progress events redraw the right
 * row. Opening an issue unzips its downloaded archive into a per-issue folder when no PDF is there
 * yet. Some issues need a consent request before downloading, and some show a timed full-screen
 * advert popup while the download starts.
 */
package com.hk515.cnbook.shelf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.download.DownloadInfo;
import com.hk515.cnbook.download.DownloadManager;
import com.hk515.cnbook.download.DownloadService;
import com.hk515.common.HKAppConstant;
import com.hk515.entivity.BookShelfMonthInfo;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.UnZipBag;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.ShowDialogView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 书架合集
 *
 */
public class BookShelfDetailActivity extends BaseActivity implements Response.Listener<JSONObject>, Response.ErrorListener{

    /**
     * Application context, set in every branch of onCreate before the list request is sent; the
     * adapter is built with it and refresh reads its button labels from it.
     */
    private Context mAppContext;
    /**
     * Download manager for the current user and collection, chosen in onCreate; every download,
     * stop, resume and removal in this screen goes through it.
     */
    private DownloadManager downloadManager;
    private DownloadListAdapter downloadListAdapter;
    @ViewInject(R.id.lv)
    private ListView lv;
    /**
     * Points at the same list object as downloadManager.downloadInfoList rather than a copy, so
     * records the manager adds or removes show up here; it is pointed at the manager's list again
     * after each new download is added.
     */
    private List<DownloadInfo> downloadList=null;
    /**
     * Issues parsed from the server reply, in reply order; replaced as a whole in onResponse and
     * patched in place when an issue is downloaded, removed or consented to. Its indexes are the
     * leftPosition and rightPosition values the rows carry.
     */
    private List<BookShelfMonthInfo> list = new ArrayList<BookShelfMonthInfo>();
    private TextView mTitleView;

    /**
     * Collection id from the launch intent (0 when absent); it is part of every storage path and
     * is stored in preferences at the end of onCreate so the next launch can tell whether the
     * collection changed.
     */
    private int BookID;
    private String BookTitle;
    private boolean isNew;
    /**
     * Credentials sent in every request payload; they stay "0" unless prepareView finds a
     * logged-in user, and UserID stays empty, which also goes into the zip and books paths.
     */
    private String Username="0";
    private String  Password="0";
    private String UserID="";
    private SharedPreferences mPerferences;
    private UnZipBag unZipBag;
    /**
     * Gate for opening a PDF: 1 allows it, lookPdf sets 0 just before starting the viewer and
     * onRestart sets it back to 1, so taps made before returning from the viewer do not open a
     * second one.
     */
    private int mflags=1;
    private ProgressBar progressBar=null;
    /**
     * Counter that showProgress moves from 0 to 100 on the advert progress bar; reset to 0 when
     * the download-url request fails.
     */
    private int count=0;
    private PopupWindow popupWindow;
    private View mkView;
    private MyTimer myTimer;
    private TextView txt_countDown;
    private ImageView img;
    /**
     * Which half of a row started the last download, 1 for left and 2 for right; the download-url
     * reply uses it to pick where the advert popup is anchored.
     */
    private int index=0;
    /**
     * True while the advert popup is up; fullScreenChange reads it to decide whether to add or
     * clear the full-screen flags.
     */
    private boolean isIndex=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so this comes before the
        // layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_shelfdetial);
        // These preferences keep the id of the collection opened last ("BookID") and the
        // "Magazine_newFlags" flag that refresh sets.
        mPerferences = getSharedPreferences("Magazine_newFlags", Context.MODE_PRIVATE);
        // Injection fills the @ViewInject field lv, which onResponse needs when it attaches the
        // adapter.
        ViewUtils.inject(this);

        // Must run before the id check below, because it is what sets BookID, and UserID for
        // logged-in users, from the intent and login info.
        prepareView();

        // Same stored id as this collection, or nothing stored yet (0), keeps the existing
        // manager; a different stored id first discards the manager through deleDownloadManager so
        // getDownloadManager builds one for this user and collection. Example: stored 12 and
        // opened 15 takes the last branch.
        int mBookID=mPerferences.getInt("BookID", 0);
        if(BookID==mBookID){
            mAppContext = getApplicationContext();
            downloadManager = DownloadService.getDownloadManager(mAppContext,UserID,BookID);
            downloadList = downloadManager.downloadInfoList;
        }else if(mBookID==0){
            mAppContext = getApplicationContext();
            downloadManager = DownloadService.getDownloadManager(mAppContext,UserID,BookID);
            downloadList = downloadManager.downloadInfoList;
        }else{
            DownloadService.deleDownloadManager(BookShelfDetailActivity.this);
            mAppContext = getApplicationContext();
            downloadManager = DownloadService.getDownloadManager(mAppContext,UserID,BookID);
            downloadList = downloadManager.downloadInfoList;
        }

        // One unzipper is kept for the activity and used by lookPdf whenever an issue is opened
        // before it has been extracted.
        unZipBag=new UnZipBag();
        // The request runs asynchronously; the issue list arrives later in onResponse, or the
        // failure in onErrorResponse.
        doJsonRequest();
        // The current id is saved only after the manager is chosen and the request queued, so the
        // check above always compares against the previous launch.
        mPerferences.edit().putInt("BookID", BookID).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter exists only after the first successful reply; redrawing here picks up
        // download states that changed while the screen was hidden.
        if(downloadListAdapter!=null){
            downloadListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the PDF viewer reopens the gate that lookPdf closed, so the next tap
        // can open an issue again.
        mflags=1;
    }

    @Override
    protected void onDestroy() {
        try {
            // Download records are saved only once the list has been built; a database error is
            // logged and destruction goes on.
            if (downloadListAdapter!=null&&downloadManager != null) {
                downloadManager.backupDownloadInfoList();
            }
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        super.onDestroy();
    }


    private void prepareView() {
        Intent intent = getIntent();
        // A missing extra leaves BookID 0, which onCreate's check then treats the same as no
        // stored id.
        BookID = intent.getIntExtra("BookID", 0);
        BookTitle = intent.getStringExtra("BookTitle");
        isNew = intent.getBooleanExtra("isNew",false);
        mTitleView = (TextView) findViewById(R.id.title_text);
        // The layout's default title stays when no title was passed or it is empty.
        if (BookTitle != null && !"".equals(BookTitle)) {
            mTitleView.setText(BookTitle);
        }
        // isLogin and info are not declared in this class and come from BaseActivity; only a
        // logged-in user replaces the "0"/"0"/empty defaults.
        if (isLogin) {
            Username = info.getLoginName();
            Password= info.getPassword();
            UserID=info.getId();
        }

        // The right-hand title button is hidden and the back button wired up; nothing else on the
        // title bar is used here.
        setGone(R.id.title_right);
        setClickBackListener(R.id.title_back);
    }



    /**
     * 下载路径配置和运行内存的判断
     * @param item
     * @param isPopHit
     */
    private void downloadMethod(BookShelfMonthInfo item,boolean isPopHit){
		// The server's FileSize string is parsed to an int and handed to getAvailSDSize, which
		// decides whether there is room for the download; without room only the warning dialog
		// appears.
		boolean canDownload=getAvailSDSize(Integer.parseInt(item.getFileSize()));
        if(canDownload){
            // isPopHit is true on the consent path, where the dialog click already showed a
            // loading dialog, so a second one is not opened here.
            if(!isPopHit){
                showLoading(getResources().getString(R.string.tip_init));
            }
            // The loading dialog opened here is closed by downloadPath's reply or error handler.
            downloadPath(item);
        }else{
            // No request follows, so the loading dialog of the consent path is closed here.
            dismissLoading();
            ShowDialogView.showDialogSingle(BookShelfDetailActivity.this, "手机内存不足，请先释放内存！或是您未插入存储卡！", "知道了");
        }
    }

    /**
     * 判断是否存在可以查看的PDF
     * @param id
     */
    private void lookPdf(int id,String fileSize) {
        // Files are laid out as booksPath + id + "/" + id + ".pdf", with id + ".txt" beside it;
        // for id 37 the viewer gets booksPath/37/37.pdf.
        String booksPath = HKAppConstant.getBooksPath(UserID,BookID);//解压文件的存放路径
        String url = booksPath + id+"/";
        File myFile=new File(url+id+".pdf");
        if (myFile.exists()){
            // The gate is closed before the viewer starts, so further taps are ignored until
            // onRestart.
            mflags=0;
            String bookpath = url + id+".pdf";
            // The viewer gets a password built by putting fixed text before and after the issue
            // id, plus the path of the txt file.
            String psw="<PDF_PASSWORD_PREFIX>" + id + "<PDF_PASSWORD_SUFFIX>";
            String txtpath=url + id+".txt";
            Uri uri = Uri.parse(bookpath);
            Intent intent = new Intent(this, MuPDFActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.putExtra("password", psw);
            intent.putExtra("txtpath",txtpath);
            startActivity(intent);
        } else{
            // The collection folder and the issue folder are created first so the unzip step has a
            // target directory.
            File file=new File(booksPath);
            if(!file.exists()){
                file.mkdirs();
            }
            File bf=new File(file,id + "/");
            if(!bf.exists()){
                bf.mkdirs();
            }
            // Room is checked again because extracting writes a second copy of the content next to
            // the archive.
            boolean canDownload=getAvailSDSize(Integer.parseInt(fileSize));
            if(canDownload){
                // The archive name id + "month.zip" inside the zip folder is the same target that
                // downloadPath gives the download manager.
                String zipFile=HKAppConstant.getZipPath(UserID, BookID)+id+"month.zip";
                showLoading();
                // unzip returns whether extraction worked; it runs off the UI thread, and the
                // loading dialog is closed on both branches below, back on the UI thread.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return unZipBag.unzip(zipFile, url);
                    }

                    @Override
                    protected void onPostExecute(Boolean isOk) {
                        if (isOk){
                            dismissLoading();
                            File fbf=new File(bf,id + ".pdf");
                            // An archive that extracts but holds no id + ".pdf" opens nothing and shows no
                            // message.
                            if(fbf.exists()){
                                mflags=0;
                                String bookpath = url +id+".pdf";
                                String psw="<PDF_PASSWORD_PREFIX>" + id + "<PDF_PASSWORD_SUFFIX>";
                                String txtpath=url + id+".txt";;
                                Uri uri = Uri.parse(bookpath);
                                Intent intent = new Intent(BookShelfDetailActivity.this, MuPDFActivity.class);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                intent.putExtra("password", psw);
                                intent.putExtra("txtpath",txtpath);
                                startActivity(intent);
                            }
                        }else{
                            // A failed extraction treats the archive as damaged: the dialog is shown, the
                            // zip deleted, the download record removed and the issue reset, so its button
                            // reads download again.
                            dismissLoading();
                            ShowDialogView.showDialogSingle(BookShelfDetailActivity.this, "文件已损坏,请重新下载！", "知道了");
                            try {
                                String path=HKAppConstant.getZipPath(UserID, BookID)+id+"month.zip";
                                File zfile=new File(path);
                                zfile.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The issue is found by id, then its record is found by matching issue id,
                            // collection id and user id; only that one record is removed.
                            if(list!=null&&list.size()>0){
                                for(int i=0;i<list.size();i++){
                                    BookShelfMonthInfo info=list.get(i);
                                    if(info.getBookMonthlyID()==id){
                                        if(downloadList!=null&&!"".equals(downloadList)&&downloadList.size()>0){
                                            for(int s=0;s<downloadList.size();s++){
                                                DownloadInfo down=downloadList.get(s);
                                                if(id==down.getBookMonthlyID()&&BookID==down.getBookID()&&UserID.equals(down.getUserID())){
                                                    try {
                                                        downloadManager.removeDownload(down);
                                                    } catch (DbException e) {
                                                        e.printStackTrace();
                                                    }
                                                    info.setDB(false);
                                                    info.setDoloadInfo(null);
                                                    break;
                                                }
                                            }
                                        }
                                        list.set(i, info);
                                        break;
                                    }
                                }
                            }
                            // The adapter is pointed at the updated list and redrawn so the reset issue's
                            // row changes at once.
                            downloadListAdapter.setList(list);
                            downloadListAdapter.notifyDataSetChanged();
                        }
                    }
                }.execute();
            }else{
                ShowDialogView.showDialogSingle(BookShelfDetailActivity.this, "手机内存不足，请先释放内存！或是您未插入存储卡！", "知道了");
            }
        }
    }

    /**
     * 解析相关的年份返回月的列表（合拼成2个为一组显示）
     *
     * @param jObject
     * @return
     */
    private List<BookShelfMonthInfo> getList(JSONObject jObject) {
        // Returns an empty list when the reply is null, IsSuccess is false or missing, or parsing
        // fails; onResponse then shows its no-data message.
        List<BookShelfMonthInfo> list = new ArrayList<BookShelfMonthInfo>();

        if (jObject != null && !"".equals(jObject)) {
            try {
                boolean isRequestSuccess = jObject.getBoolean("IsSuccess");
                if (isRequestSuccess) {
                    JSONArray yearArray = jObject.getJSONArray("ReturnData");
                    int size=yearArray.length();
                    if (size > 0) {
                        for (int i = 0; i < yearArray.length(); i++) {
                            JSONObject yearObj = yearArray.getJSONObject(i);
                            BookShelfMonthInfo info = getBookShelfMonthInfo(yearObj);
                            // Each issue is reconciled with the saved records and the files on
                            // disk, so that a record stands only where files exist and files stand
                            // only where a record exists.
                            if(downloadList!=null&&!"".equals(downloadList)&&downloadList.size()>0){
                                File zipFile=new File(HKAppConstant.getZipPath(UserID, BookID));
                                File bookFile=new File(HKAppConstant.getBooksPath(UserID,BookID));
                                // When neither the zip folder nor the books folder exists, no
                                // files remain for this collection, so every saved record is
                                // removed.
                                if(zipFile.exists()||bookFile.exists()){
                                    File file=new File(HKAppConstant.getZipPath(UserID, BookID)+info.getBookMonthlyID()+"month.zip");
                                    File fbf=new File(HKAppConstant.getBooksPath(UserID, BookID)+info.getBookMonthlyID()+"/"+info.getBookMonthlyID()+".pdf");
                                    // This issue has a zip or an extracted PDF: it is kept as
                                    // downloaded only when a matching record exists, and otherwise
                                    // its files are deleted. Example: 37month.zip exists but no
                                    // record for 37 exists, so the zip and the folder 37 are
                                    // removed.
                                    if(file.exists()||fbf.exists()){
                                        // 1 means no matching record was found for this issue, 2
                                        // means one was found and attached.
                                        int yearNum=1;
                                        for(int j=0;j<downloadList.size();j++){
                                            DownloadInfo item=downloadList.get(j);
                                            if(yearObj.getInt("BookMonthlyID")==item.getBookMonthlyID()&&BookID==item.getBookID()&&UserID.equals(item.getUserID())){
                                                yearNum=2;
                                                // Marking the issue and attaching its record is what
                                                // makes refresh show progress and state for it and
                                                // onResponse consider resuming it.
                                                info.setDB(true);
                                                info.setDoloadInfo(item);
                                                break;
                                            }
                                        }
                                        if(yearNum==1){
                                            if(file.exists()){
                                                file.delete();
                                            }
                                            if(fbf.exists()){
                                                delFolder(HKAppConstant.getBooksPath(UserID, BookID)+info.getBookMonthlyID());
                                            }
                                        }
                                    }else{
                                        // No files exist for this issue, so any record for it is
                                        // removed and the issue reads as not downloaded.
                                        for(int j=0;j<downloadList.size();j++){
                                            DownloadInfo item=downloadList.get(j);
                                            if(yearObj.getInt("BookMonthlyID")==item.getBookMonthlyID()&&BookID==item.getBookID()&&UserID.equals(item.getUserID())){
                                                try {
                                                    downloadManager.removeDownload(item);
                                                } catch (DbException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }else{
                                    try {
                                        downloadManager.removeDownloadAll();
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }else{
                                // With no saved records at all, both folders for this collection
                                // are deleted; after the first issue deletes them, later issues
                                // find nothing to delete.
                                File zipFile=new File(HKAppConstant.getZipPath(UserID, BookID));
                                File bookFile=new File(HKAppConstant.getBooksPath(UserID,BookID));
                                if(zipFile.exists()){
                                    String path=HKAppConstant.getZipPath(UserID, BookID);
                                    delFolder(path);
                                }
                                if(bookFile.exists()){
                                    String path=HKAppConstant.getBooksPath(UserID, BookID);
                                    delFolder(path);
                                }
                            }
                            // Every parsed issue is added whatever the reconciliation found; only
                            // its download flag and record differ.
                            list.add(info);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 由json创建一个实体类BookShelfMonthInfo
     *
     * @param yearObj
     * @return
     */
    private BookShelfMonthInfo getBookShelfMonthInfo(JSONObject yearObj) {
        // Keys are read in order, so the first missing or mistyped key throws, the rest of the
        // setters are skipped and the partly filled object is still returned.
        BookShelfMonthInfo info = new BookShelfMonthInfo();
        try {
            info.setBookMonthly(yearObj.getString("BookMonthly"));
            info.setBookMonthlyID(yearObj.getInt("BookMonthlyID"));
            info.setBookMonthlyTitle(yearObj.getString("BookMonthlyTitle"));
            info.setBookYear(yearObj.getString("BookYear"));
            info.setFilePath(yearObj.getString("FilePath"));
            info.setNew(yearObj.getBoolean("IsNew"));
            info.setPicPath(yearObj.getString("PicPath"));
            info.setRemainingDownLoadCount(yearObj.getInt("RemainingDownLoadCount"));
            info.setRemainingDownLoadMessage(yearObj.getString("RemainingDownLoadMessage"));
            info.setIsPopupHint(yearObj.getBoolean("IsPopupHint"));
            info.setPopupHitMessage(yearObj.getString("PopupHitMessage"));
            info.setIsGiving(yearObj.getBoolean("IsGiving"));
            info.setDownloadingPhoneAdvertPath(yearObj.getString("DownloadingPhoneAdvertPath"));
            // New issues start in state 2 with nothing completed; these two values come from here,
            // not from the reply.
            info.setState(2);
            info.setCompleteSize(0);
            info.setFileSize(yearObj.getString("FileSize"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }


    private String getRequestUrl() {
        // Base address from a string resource plus the endpoint that lists the monthly issues of a
        // collection.
        return getString(R.string.request_url) + "Bookcase/GetBookCaseMonthlyByAnnualID";
    }


    private JSONObject getRequestObject() {
        JSONObject json = null;
        try {
            // Plain payload: credentials, platform type 2, app version and the collection id as
            // CategoryId.
            JSONStringer jsonStringer = new JSONStringer().object();
            jsonStringer.key("Username").value(Username);
            jsonStringer.key("Password").value(Password);
            jsonStringer.key("PlatformType").value(2);
            jsonStringer.key("AppVersion").value(myVersion());
            jsonStringer.key("CategoryId").value(BookID);
            jsonStringer.endObject();
            // The same plaintext is both encrypted, with the result read from the map under
            // "CBCString", and hashed with MD5; only these two values are sent.
            Map<String,String> mCBCString=  Encryption.getEncryption(jsonStringer.toString());//cbc加密
            String MD5String= Encryption.getMD5(jsonStringer.toString());//md5加密
            String CBCString= mCBCString.get("CBCString");
            jsonStringer = new JSONStringer().object();
            jsonStringer.key("BookcaseParaHashCBC").value(CBCString);
            jsonStringer.key("BookcaseParaHashMd5").value(MD5String);
            jsonStringer.endObject();
            // Returns null when building the JSON fails, and doJsonRequest then posts with that
            // null body.
            json = new JSONObject(jsonStringer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 请求数据
     */
    private void doJsonRequest() {
        // The loading dialog stays up until onResponse or onErrorResponse closes it.
        showLoading(getResources().getString(R.string.tip_init));
        String url = getRequestUrl();
        JSONObject json = getRequestObject();

        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                Request.Method.POST, url, json, this, this
        );
        // The class-name tag marks every request from this screen in the shared queue, so they can
        // be found or cancelled together.
        myJsonObjectRequest.setTag(BookShelfDetailActivity.class.getSimpleName());
        VolleyTool.getInstance(this).getmRequestQueue().add(myJsonObjectRequest);

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure only a message is shown; no adapter is built, so onResume skips its redraw
        // and the list stays empty.
        dismissLoading();
        String message = VolleyErrorHelper.getMessage(error, this);
        MessShow(message);
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.i("response", "--- " + response);
        dismissLoading();
        // Replaces the activity's list, which every later click, callback and adapter update works
        // on.
        list=getList(response);
        // An empty result still builds an adapter, so the list view shows no rows rather than
        // stale ones.
        if(list.size()==0){
            MessShow("没有数据！");
        }
        downloadListAdapter = new DownloadListAdapter(mAppContext, list);
        lv.setAdapter(downloadListAdapter);

        // Records the reconciliation matched that are in the CANCELLED state are resumed with a
        // fresh callback, so downloads stopped earlier continue when the screen opens.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                BookShelfMonthInfo item=list.get(i);
                if(item.isDB()){
                    DownloadInfo downloadInfo=item.getDoloadInfo();
                    if (downloadInfo.getState() == HttpHandler.State.CANCELLED) {
                        try {
                            downloadManager.resumeDownload(downloadInfo, new DownloadRequestCallBack());
                        } catch (DbException e) {
                            LogUtils.e(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays the issues out two per row; the row view holder binds both halves and wires their
     * download callbacks to itself.
     */
    private class DownloadListAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        /**
         * Starts as the activity's list; setList repoints it after the list is patched.
         */
        private List<BookShelfMonthInfo> list;

        public List<BookShelfMonthInfo> getList() {
            return list;
        }

        public void setList(List<BookShelfMonthInfo> list) {
            this.list = list;
        }

        private DownloadListAdapter(Context context, List<BookShelfMonthInfo> list) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            this.list = list;
        }

        @Override
        public int getCount() {
            // Rounds up: 5 issues give 3 rows, 4 give 2 and 0 give 0.
            return list.size() % 2 == 0 ? list.size() / 2 : list.size() / 2 + 1;
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A missing right-hand issue keeps item2 null and rightPosition -1.
            BookShelfMonthInfo item1 = null;
            BookShelfMonthInfo item2 = null;
            int leftPosition = -1;
            int rightPosition = -1;

            DownloadItemViewHolder holder = null;
            // The condition reduces to i == size/2, which only the last row of an odd-sized list
            // reaches: with 5 issues, row 2 shows only issue 4; with 4 issues the rows are 0 and
            // 1, so it never holds.
            if (list.size() / 2 + 1 - 1 == i) {
                item1 = list.get(i * 2);
                leftPosition = i * 2;
            } else {
                item1 = list.get(i * 2);
                item2 = list.get(i * 2 + 1);
                leftPosition = i * 2;
                rightPosition = i * 2 + 1;
            }

            // A new view is inflated, injected and drawn through refresh once; a recycled view
            // gets the row's items and positions through update, which also redraws.
            if (view == null) {
                view = mInflater.inflate(R.layout.book_shelfdetial_item, null);
                holder = new DownloadItemViewHolder(item1, item2, leftPosition, rightPosition);
                ViewUtils.inject(holder, view);
                view.setTag(holder);
                holder.refresh();
            } else {
                holder = (DownloadItemViewHolder) view.getTag();
                holder.update(item1, item2, leftPosition, rightPosition);
            }

            // For a downloaded issue with a live handler, a manager callback without a base
            // callback gets a DownloadRequestCallBack, and the user tag is pointed at this holder,
            // so progress events redraw this row even after views are recycled.
            if(item1.isDB()){
                DownloadInfo downloadInfo = downloadManager.getDownloadInfo(item1.getBookMonthlyID());
                if(downloadInfo!=null&&!"".equals(downloadInfo)&&!"null".equals(downloadInfo)){
                    HttpHandler<File> handler = downloadInfo.getHandler();
                    if (handler != null) {
                        RequestCallBack<File> callBack = handler.getRequestCallBack();
                        if (callBack instanceof DownloadManager.ManagerCallBack) {
                            DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
                            if (managerCallBack.getBaseCallBack() == null) {
                                managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
                            }
                        }
                        callBack.setUserTag(new WeakReference<DownloadItemViewHolder>(holder));
                    }
                }
            }

            // The right-hand issue is null on the last row of an odd list; otherwise its callback
            // is wired to the same holder.
            if(item2!=null&&!"".equals(item2)&&!"null".equals(item2)){
                if(item2.isDB()){
                    DownloadInfo downloadInfo = downloadManager.getDownloadInfo(item2.getBookMonthlyID());
                    if(downloadInfo!=null&&!"".equals(downloadInfo)&&!"null".equals(downloadInfo)){
                        HttpHandler<File> handler = downloadInfo.getHandler();
                        if (handler != null) {
                            RequestCallBack<File> callBack = handler.getRequestCallBack();
                            if (callBack instanceof DownloadManager.ManagerCallBack) {
                                DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
                                if (managerCallBack.getBaseCallBack() == null) {
                                    managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
                                }
                            }
                            callBack.setUserTag(new WeakReference<DownloadItemViewHolder>(holder));
                        }
                    }
                }
            }
            return view;
        }
    }

    /**
     * Holds both halves of one row: fields without a suffix are the left issue and those ending in
     * 1 the right one; the click handlers act on whichever issues are bound at the time.
     */
    public class DownloadItemViewHolder {
        private BookShelfMonthInfo item1;
        private BookShelfMonthInfo item2;
        private int leftPosition;
        private int rightPosition;

        @ViewInject(R.id.rl_book1)
        View rl_book1;
        @ViewInject(R.id.txt_year)
        TextView txt_year;
        @ViewInject(R.id.txt_month)
        TextView txt_month;
        @ViewInject(R.id.txt_state)
        TextView txt_state;
        @ViewInject(R.id.txt_name)
        TextView txt_name;
        @ViewInject(R.id.img_bookbg)
        ImageView img_bookbg;
        @ViewInject(R.id.btn_function)
        Button btn_function;
        @ViewInject(R.id.pro_down)
        ProgressBar pro_down;

        @ViewInject(R.id.rl_book2)
        View rl_book2;
        @ViewInject(R.id.txt_year1)
        TextView txt_year1;
        @ViewInject(R.id.txt_month1)
        TextView txt_month1;
        @ViewInject(R.id.txt_state1)
        TextView txt_state1;
        @ViewInject(R.id.txt_name1)
        TextView txt_name1;
        @ViewInject(R.id.img_bookbg1)
        ImageView img_bookbg1;
        @ViewInject(R.id.btn_function1)
        Button btn_function1;
        @ViewInject(R.id.pro_down1)
        ProgressBar pro_down1;

        /**
         * Only stores the row's items; the views are injected afterwards and drawn by refresh.
         */
        public DownloadItemViewHolder(BookShelfMonthInfo item1, BookShelfMonthInfo item2, int leftPosition, int rightPosition) {
            this.item1 = item1;
            this.item2 = item2;
            this.leftPosition = leftPosition;
            this.rightPosition = rightPosition;
        }

        /**
         * 查看电子期刊
         * @param view
         */
        @OnClick(R.id.txt_year)
        public void lookPdf1(View view){
            // Opens only a downloaded issue whose record is in SUCCESS while the gate is open;
            // taps in any other state do nothing.
            if(item1.isDB()){
                if(mflags==1){
                    DownloadInfo downloadInfo = downloadManager.getDownloadInfo(item1.getBookMonthlyID());
                    if(downloadInfo!=null&&!"".equals(downloadInfo)&&!"null".equals(downloadInfo)){
                        HttpHandler.State state = downloadInfo.getState();
                        switch (state) {
                            case WAITING:
                            case STARTED:
                            case LOADING:
                            case FAILURE:
                            case CANCELLED:
                                break;
                            case SUCCESS:
                                lookPdf(item1.getBookMonthlyID(),item1.getFileSize());
                                break;
                        }
                    }
                }
            }
        }

        /**
         * 查看电子期刊
         * @param view
         */
        @OnClick(R.id.txt_year1)
        public void lookPdf2(View view){
            if(item2.isDB()){
                if(mflags==1){
                    DownloadInfo downloadInfo = downloadManager.getDownloadInfo(item2.getBookMonthlyID());
                    if(downloadInfo!=null&&!"".equals(downloadInfo)&&!"null".equals(downloadInfo)){
                        HttpHandler.State state = downloadInfo.getState();
                        switch (state) {
                            case WAITING:
                            case STARTED:
                            case LOADING:
                            case FAILURE:
                            case CANCELLED:
                                break;
                            case SUCCESS:
                                lookPdf(item2.getBookMonthlyID(),item2.getFileSize());
                                break;
                        }
                    }
                }
            }
        }

        @OnClick(R.id.btn_function)
        public void stop1(View view) {
            // The button's meaning follows the record state, as refresh labels it: stop while
            // waiting, started or loading, resume after cancel or failure, and remove after
            // success.
            if(item1.isDB()){
                DownloadInfo downloadInfo = downloadManager.getDownloadInfo(item1.getBookMonthlyID());
                if(downloadInfo!=null&&!"".equals(downloadInfo)&&!"null".equals(downloadInfo)){
                    HttpHandler.State state = downloadInfo.getState();
                    switch (state) {
                        case WAITING:
                        case STARTED:
                        case LOADING:
                            try {
                                if(downloadInfo!=null&&!"".equals(downloadInfo)&&!"null".equals(downloadInfo)){
                                    downloadManager.stopDownload(downloadInfo);
                                }
                            } catch (DbException e) {
                                LogUtils.e(e.getMessage(), e);
                            }
                            break;
                        case CANCELLED:
                        case FAILURE:
                            try {
                                if(downloadInfo!=null&&!"".equals(downloadInfo)&&!"null".equals(downloadInfo)){
                                    downloadManager.resumeDownload(downloadInfo, new DownloadRequestCallBack());
                                }
                            } catch (DbException e) {
                                LogUtils.e(e.getMessage(), e);
                            }
                            // Redrawing right after resuming turns the button label back to stop
                            // without waiting for the first callback.
                            downloadListAdapter.notifyDataSetChanged();
                            break;
                        case SUCCESS:
                            // When no downloads remain, the prompt warns that the issue cannot be
                            // fetched again after deletion.
                            String w="";
                            if(item1.getRemainingDownLoadCount()==0){
                                w="本期刊下载次数已用完，删除后将无法重新下载。";
                            }

                            ShowDialogView.showDialog(BookShelfDetailActivity.this, w + "您确定要从本地删除" + BookTitle + item1.getBookYear() + item1.getBookMonthly() + "吗？", "确定", new ShowDialogView.dialogOnClick() {
                                @Override
                                public void showDialogOnClick() {
                                    try {
                                        // The record is removed and the issue reset in the list
                                        // before any files are touched, so a file error still
                                        // leaves the issue shown as not downloaded.
                                        if(downloadInfo!=null&&!"".equals(downloadInfo)&&!"null".equals(downloadInfo)){
                                            downloadManager.removeDownload(downloadInfo);
                                            if (list != null && list.size() > 0) {
                                                for (int i = 0; i < list.size(); i++) {
                                                    BookShelfMonthInfo info = list.get(i);
                                                    if (info.getBookMonthlyID() == item1.getBookMonthlyID()) {
                                                        info.setDB(false);
                                                        info.setDoloadInfo(null);
                                                        list.set(i, info);
                                                        break;
                                                    }
                                                }
                                            }
                                            downloadListAdapter.setList(list);
                                            downloadListAdapter.notifyDataSetChanged();
                                        }
                                    } catch (DbException e) {
                                        LogUtils.e(e.getMessage(), e);
                                    }
                                    // The extracted folder is deleted only when the zip existed
                                    // and its delete succeeded; if the zip was already gone the
                                    // folder stays.
                                    File file = new File(HKAppConstant.getZipPath(UserID, BookID) + item1.getBookMonthlyID() + "month.zip");
                                    if (file.exists()) {
                                        if (file.delete()) {
                                            String booksPath = HKAppConstant.getBooksPath(UserID, BookID);
                                            File Fbooks = new File(booksPath);
                                            if (Fbooks.exists()) {
                                                File calldir = new File(Fbooks, item1.getBookMonthlyID() + "");
                                                if (calldir.exists()) {
                                                    delFolder(booksPath + item1.getBookMonthlyID());
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            break;
                    }
                }
            }else{
                // A not-yet-downloaded issue starts only while downloads remain; at zero the tap
                // does nothing, and refresh greys the button.
                if(item1.getRemainingDownLoadCount()>0){
                    // Marks the left half as the one downloading, so an advert popup is anchored
                    // on the left button.
                    index=1;
                    if(item1.isIsPopupHint()){
                        // Both dialog buttons send the consent request, the first with true and
                        // the second with false; leftPosition is the index in the list so
                        // the reply can update it there.
                        ShowDialogView.showDialogOfTwoBtn(BookShelfDetailActivity.this, item1.getPopupHitMessage(), new ShowDialogView.dialogOnClick() {
                            @Override
                            public void showDialogOnClick() {
                                showLoading(getResources().getString(R.string.tip_init));
                                agreeBusinuss(item1,true,leftPosition);
                            }
                        }, new ShowDialogView.dialogOnClick() {
                            @Override
                            public void showDialogOnClick() {
                                showLoading(getResources().getString(R.string.tip_init));
                                agreeBusinuss(item1,false,leftPosition);
                            }
                        });
                    }else{
                        // Without a consent hint the download starts at once and opens its own
                        // loading dialog.
                        downloadMethod(item1,false);
                    }
                }
            }
        }

        @OnClick(R.id.btn_function1)
        public void stop2(View view) {
            // Same as stop1 for the right-hand issue, except that the redraw after resuming runs
            // only when resumeDownload does not throw.
            if(item2.isDB()){
                DownloadInfo downloadInfo1= downloadManager.getDownloadInfo(item2.getBookMonthlyID());
                if(downloadInfo1!=null&&!"".equals(downloadInfo1)&&!"null".equals(downloadInfo1)){
                    HttpHandler.State state = downloadInfo1.getState();
                    switch (state) {
                        case WAITING:
                        case STARTED:
                        case LOADING:
                            try {
                                if(downloadInfo1!=null&&!"".equals(downloadInfo1)&&!"null".equals(downloadInfo1)){
                                    downloadManager.stopDownload(downloadInfo1);
                                }
                            } catch (DbException e) {
                                LogUtils.e(e.getMessage(), e);
                            }
                            break;
                        case CANCELLED:
                        case FAILURE:
                            try {
                                if(downloadInfo1!=null&&!"".equals(downloadInfo1)&&!"null".equals(downloadInfo1)){
                                    downloadManager.resumeDownload(downloadInfo1, new DownloadRequestCallBack());
                                    downloadListAdapter.notifyDataSetChanged();
                                }
                            } catch (DbException e) {
                                LogUtils.e(e.getMessage(), e);
                            }
                            break;
                        case SUCCESS:
                            String w="";
                            if(item2.getRemainingDownLoadCount()==0){
                                w="本期刊下载次数已用完，删除后将无法重新下载。";
                            }

                            ShowDialogView.showDialog(BookShelfDetailActivity.this, w + "您确定要从本地删除" + BookTitle + item2.getBookYear() + item2.getBookMonthly() + "吗？", "确定", new ShowDialogView.dialogOnClick() {
                                @Override
                                public void showDialogOnClick() {
                                    try {
                                        if(downloadInfo1!=null&&!"".equals(downloadInfo1)&&!"null".equals(downloadInfo1)){
                                            downloadManager.removeDownload(downloadInfo1);
                                            if (list != null && list.size() > 0) {
                                                for (int i = 0; i < list.size(); i++) {
                                                    BookShelfMonthInfo info = list.get(i);
                                                    if (info.getBookMonthlyID() == item2.getBookMonthlyID()) {
                                                        info.setDB(false);
                                                        info.setDoloadInfo(null);
                                                        list.set(i, info);
                                                        break;
                                                    }
                                                }
                                            }
                                            downloadListAdapter.setList(list);
                                            downloadListAdapter.notifyDataSetChanged();
                                        }
                                    } catch (DbException e) {
                                        LogUtils.e(e.getMessage(), e);
                                    }
                                    File file = new File(HKAppConstant.getZipPath(UserID, BookID) + item2.getBookMonthlyID() + "month.zip");
                                    if (file.exists()) {
                                        if (file.delete()) {
                                            String booksPath = HKAppConstant.getBooksPath(UserID, BookID);
                                            File Fbooks = new File(booksPath);
                                            if (Fbooks.exists()) {
                                                File calldir = new File(Fbooks, item2.getBookMonthlyID() + "");
                                                if (calldir.exists()) {
                                                    delFolder(booksPath + item2.getBookMonthlyID());
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            break;
                    }
                }
            }else{
                if(item2.getRemainingDownLoadCount()>0){
                    // Marks the right half as the one downloading for the advert popup's anchor.
                    index=2;
                    if(item2.isIsPopupHint()){
                        ShowDialogView.showDialogOfTwoBtn(BookShelfDetailActivity.this, item2.getPopupHitMessage(), new ShowDialogView.dialogOnClick() {
                            @Override
                            public void showDialogOnClick() {
                                showLoading(getResources().getString(R.string.tip_init));
                                // rightPosition is the right-hand issue's index in the list, so
                                // the consent reply replaces the right entry.
                                agreeBusinuss(item2,true,rightPosition);
                            }
                        }, new ShowDialogView.dialogOnClick() {
                            @Override
                            public void showDialogOnClick() {
                                showLoading(getResources().getString(R.string.tip_init));
                                agreeBusinuss(item2,false,rightPosition);
                            }
                        });
                    }else{
                        downloadMethod(item2,false);
                    }
                }
            }
        }


        /**
         * Rebinds a recycled holder to a different row; refresh must follow because the views
         * still show the old row.
         */
        public void update(BookShelfMonthInfo item1, BookShelfMonthInfo item2, int leftPosition, int rightPosition) {
            this.item1 = item1;
            this.item2 = item2;
            this.leftPosition = leftPosition;
            this.rightPosition = rightPosition;
            refresh();
        }

        /**
         * Draws both halves from the bound items and their current manager records; called when a
         * row is drawn and on every download event.
         */
        public void refresh() {
            txt_year.setText(item1.getBookYear());
            txt_month.setText(item1.getBookMonthly());

            // Colors are reset first because a recycled view may still carry the grey used for
            // issues with no downloads left.
            btn_function.setTextColor(getResources().getColor(R.color.black));
            btn_function1.setTextColor(getResources().getColor(R.color.black));

            if(item1.getRemainingDownLoadMessage()!=null&&!"".equals(item1.getRemainingDownLoadMessage())){
                txt_name.setText(item1.getRemainingDownLoadMessage());
            }else{
                txt_name.setText(" ");
            }
            String ImagPath1 = item1.getPicPath();
            if (ImagPath1 != null && !ImagPath1.equals("")) {
                ImageLoader.getInstance().displayImage(ImagPath1, img_bookbg, getOptionsBook());
            } else {
                img_bookbg.setImageResource(R.drawable.book);
            }

            // Grey text marks an issue with no remaining downloads; its button still takes taps,
            // but stop1 and stop2 ignore them while it is not downloaded.
            if(item1.getRemainingDownLoadCount()==0){
                btn_function.setTextColor(getResources().getColor(R.color.huise));
            }

            // Downloaded issues show the progress bar and percentage; the record is looked up
            // again from the manager by issue id.
            if(item1.isDB()){
                pro_down.setIndeterminate(false);

                pro_down.setVisibility(View.VISIBLE);
                txt_state.setVisibility(View.VISIBLE);
                DownloadInfo downloadInfo1=downloadManager.getDownloadInfo(item1.getBookMonthlyID());
                if(downloadInfo1!=null&&!"".equals(downloadInfo1)&&!"null".equals(downloadInfo1)){
                    long fileLength=downloadInfo1.getFileLength();
                    if(fileLength>0){
                        // The product is formed in long before dividing, and only when the length
                        // is known, so nothing divides by zero. Example: 512 of 2048 bytes gives
                        // 51200/2048 = 25, shown as 25%.
                        int pgnum=(int)(downloadInfo1.getProgress()*100/downloadInfo1.getFileLength());
                        txt_state.setText(pgnum+"%");
                        pro_down.setProgress(pgnum);
                    }else{
                        txt_state.setText("0%");
                        pro_down.setProgress(0);
                    }

                    // Stop is the fallback label; the switch below replaces it for each known
                    // state.
                    btn_function.setText(mAppContext.getString(R.string.stop));
                    HttpHandler.State downloadState = downloadInfo1.getState();
                    switch (downloadState) {
                        case WAITING:
                            btn_function.setText(mAppContext.getString(R.string.stop));
                            break;
                        case STARTED:
                            btn_function.setText(mAppContext.getString(R.string.stop));
                            break;
                        case CANCELLED:
                            btn_function.setText(mAppContext.getString(R.string.resume));
                            break;
                        case SUCCESS:
                            pro_down.setVisibility(View.GONE);
                            txt_state.setVisibility(View.GONE);
                            // A finished left-hand issue in a collection opened as new sets the
                            // "Magazine_newFlags" preference to true.
                            if(isNew){
                                mPerferences.edit().putBoolean("Magazine_newFlags", true).commit();
                            }
                            btn_function.setText(mAppContext.getString(R.string.remove));
                            break;
                        case FAILURE:
                            btn_function.setText(mAppContext.getString(R.string.retry));
                            break;
                        case LOADING:
                            btn_function.setText(mAppContext.getString(R.string.stop));
                            break;
                        default:
                            break;
                    }
                }
            }else{
                // Not downloaded: the button offers download and the progress views are hidden.
                btn_function.setText(mAppContext.getString(R.string.download));

                pro_down.setVisibility(View.GONE);
                txt_state.setVisibility(View.GONE);
            }

            // Right half present: drawn like the left half; otherwise the branch at the end hides
            // it for the last row of an odd list.
            if(item2!=null&&!"".equals(item2)&&!"null".equals(item2)){
                rl_book2.setVisibility(View.VISIBLE);
                txt_year1.setText(item2.getBookYear());
                txt_month1.setText(item2.getBookMonthly());

                if(item2.getRemainingDownLoadMessage()!=null&&!"".equals(item2.getRemainingDownLoadMessage())){
                    txt_name1.setText(item2.getRemainingDownLoadMessage());
                }else{
                    txt_name1.setText(" ");
                }
                if(item2.getRemainingDownLoadCount()==0){
                    btn_function1.setTextColor(getResources().getColor(R.color.huise));
                }

                String ImagPath2 = item2.getPicPath();
                if (ImagPath2 != null && !ImagPath2.equals("")) {
                    ImageLoader.getInstance().displayImage(ImagPath2, img_bookbg1, getOptionsBook());
                } else {
                    img_bookbg1.setImageResource(R.drawable.book);
                }
                if(item2.isDB()){
                    pro_down1.setIndeterminate(false);

                    pro_down1.setVisibility(View.VISIBLE);
                    txt_state1.setVisibility(View.VISIBLE);
                    DownloadInfo downloadInfo1 = downloadManager.getDownloadInfo(item2.getBookMonthlyID());
                    if(downloadInfo1!=null&&!"".equals(downloadInfo1)&&!"null".equals(downloadInfo1)){
                        long fileLength=downloadInfo1.getFileLength();
                        if(fileLength>0){
                            int pgnum=(int)(downloadInfo1.getProgress()*100/downloadInfo1.getFileLength());
                            txt_state1.setText(pgnum+"%");
                            pro_down1.setProgress(pgnum);
                        }else{
                            txt_state1.setText("0%");
                            pro_down1.setProgress(0);
                        }

                        btn_function1.setText(mAppContext.getString(R.string.stop));
                        HttpHandler.State state1 = downloadInfo1.getState();
                        switch (state1) {
                            case WAITING:
                                btn_function1.setText(mAppContext.getString(R.string.stop));
                                break;
                            case STARTED:
                                btn_function1.setText(mAppContext.getString(R.string.stop));
                                break;
                            case CANCELLED:
                                btn_function1.setText(mAppContext.getString(R.string.resume));
                                break;
                            case SUCCESS:
                                pro_down1.setVisibility(View.GONE);
                                txt_state1.setVisibility(View.GONE);
                                btn_function1.setText(mAppContext.getString(R.string.remove));
                                break;
                            case FAILURE:
                                btn_function1.setText(mAppContext.getString(R.string.retry));
                                break;
                            case LOADING:
                                btn_function1.setText(mAppContext.getString(R.string.stop));
                                break;
                            default:
                                break;
                        }
                    }
                }else{
                    btn_function1.setText(mAppContext.getString(R.string.download));

                    pro_down1.setVisibility(View.GONE);
                    txt_state1.setVisibility(View.GONE);
                }
            }else{
                // Hides the right half on the single-issue last row, so a recycled view does not
                // keep showing an earlier issue there.
                rl_book2.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Asks the server for the download address, then queues the download into the zip
     * folder and marks the issue as downloaded in the list.
     */
    private void downloadPath(final BookShelfMonthInfo item){
        try {
            JSONStringer jsonStringer = new JSONStringer().object();
            jsonStringer.key("Username").value(Username);
            jsonStringer.key("Password").value(Password);
            jsonStringer.key("PlatformType").value(2);
            jsonStringer.key("AppVersion").value(myVersion());
            jsonStringer.key("BookMonthlyID").value(item.getBookMonthlyID());
            // FileSize is always sent as 0 here, and the envelope keys below differ from the
            // Bookcase requests' keys.
            jsonStringer.key("FileSize").value(0);
            jsonStringer.key("UserID").value(UserID);
            jsonStringer.endObject();
            Map<String,String> mCBCString=  Encryption.getEncryption(jsonStringer.toString());//cbc加密
            String MD5String= Encryption.getMD5(jsonStringer.toString());//md5加密
            String CBCString= mCBCString.get("CBCString");
            jsonStringer = new JSONStringer().object();
            jsonStringer.key("ParaHashCBC").value(CBCString);
            jsonStringer.key("ParaHashMd5").value(MD5String);
            jsonStringer.endObject();
            JSONObject object = new JSONObject(jsonStringer.toString());
            String URL = getString(R.string.request_url) + "BookBasis/GetDownloadUrl";

            MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                    Request.Method.POST, URL, object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The loading dialog opened by downloadMethod or the consent dialog is closed
                    // as soon as any reply arrives.
                    dismissLoading();
                    try {
                        String msg = getResources().getString(R.string.request_faild);
                        if(!response.equals("")&&response!=null){
                            // IsSuccess and ReturnMessage are both required; a missing key throws
                            // and the catch at the end drops the reply silently.
                            boolean data=response.getBoolean("IsSuccess");
                            String string =response.getString("ReturnMessage");
                            // A non-empty server message other than the text "null" replaces the
                            // default failure text.
                            if (string!=null&&!"".equals(string)&&!"null".equals(string)){
                                msg= string;
                            }
                            if (data){
                                JSONObject returnData = response.getJSONObject("ReturnData");
                                String address = returnData.getString("DownLoadUrl");
                                if (address != null && !"".equals(address) && !"null".equals(address)) {
                                    // Issues marked IsGiving with an advert image show the advert
                                    // popup on the side recorded in index.
                                    if(item.isIsGiving()){
                                            if(item.getDownloadingPhoneAdvertPath()!=null&&!item.getDownloadingPhoneAdvertPath().equals("")){
                                                if(index==1){
                                                    showWindow(1,item.getDownloadingPhoneAdvertPath());
                                                }else if(index==2){
                                                    showWindow(2,item.getDownloadingPhoneAdvertPath());
                                                }
                                            }
                                    }
                                    // The address arrives encoded and is decoded before being
                                    // handed to the download manager.
                                    String filePath = Encryption.getDecode(address);
                                    String booksPath = HKAppConstant.getZipPath(UserID, BookID);
                                    File Fbooks = new File(booksPath);
                                    if (!Fbooks.exists()) {                                        //判断文件夹是否存在
                                        Fbooks.mkdirs();
                                    }
                                    // The target id + "month.zip" is the name lookPdf unzips from
                                    // and getList checks for.
                                    String target = booksPath + item.getBookMonthlyID() + "month.zip";

                                    try {
                                        // After the download is queued, the manager's record list
                                        // is read again and the record with the same issue,
                                        // collection and user is attached to the issue, making it
                                        // show progress.
                                        downloadManager.addNewDownload(filePath, target, true, false, item.getBookMonthlyID(), item.getBookMonthlyTitle(), item.getPicPath(), item.getBookYear(), item.getBookMonthly(), item.isNew(), null);
                                        downloadList = downloadManager.downloadInfoList;
                                            if (list != null && list.size() > 0) {
                                                for (int i = 0; i < list.size(); i++) {
                                                    BookShelfMonthInfo info = list.get(i);
                                                    if (info.getBookMonthlyID() == item.getBookMonthlyID()) {
                                                        if(downloadList!=null&&!"".equals(downloadList)&&downloadList.size()>0){
                                                            for(int s=0;s<downloadList.size();s++){
                                                                DownloadInfo down=downloadList.get(s);
                                                                if(info.getBookMonthlyID()==down.getBookMonthlyID()&&BookID==down.getBookID()&&UserID.equals(down.getUserID())){
                                                                    info.setDB(true);
                                                                    info.setDoloadInfo(down);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        list.set(i, info);
                                                        break;
                                                    }
                                                }
                                            }
                                            downloadListAdapter.setList(list);
                                        downloadListAdapter.notifyDataSetChanged();
                                    } catch (DbException e) {
                                        LogUtils.e(e.getMessage(), e);
                                    }
                                } else {
                                    // An empty address counts as a failed download: the advert
                                    // counter and its progress bar are reset and a dialog explains
                                    // the error.
                                    MessShow("下载出错！");
                                    count=0;
                                    // The advert's bar exists only once its popup has been shown.
                                    if(progressBar!=null){progressBar.setProgress(count);}
                                    ShowDialogView.showDialogSingle(BookShelfDetailActivity.this, "下载出错！", "知道了");
                                }
                            } else {
                                // A failed request shows the server message both as a short
                                // message and in a dialog, after resetting the advert progress.
                                MessShow(msg);
                                count=0;
                                if(progressBar!=null){progressBar.setProgress(count);}
                                ShowDialogView.showDialogSingle(BookShelfDetailActivity.this, msg, "知道了");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while handling the reply is swallowed, leaving the list as
                        // it was.
                        e.getStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoading();
                    MessShow(VolleyErrorHelper.getMessage(error, BookShelfDetailActivity.this));
                }
            });
            myJsonObjectRequest.setTag(BookShelfDetailActivity.class.getSimpleName());
            VolleyTool.getInstance(this).getmRequestQueue().add(myJsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the user's answer to the consent popup; only a successful reply goes on to the
     * download.
     */
    private void agreeBusinuss(final BookShelfMonthInfo item, boolean isAgree, final int position){
        try {
            JSONStringer jsonStringer = new JSONStringer().object();
            jsonStringer.key("Username").value(Username);
            jsonStringer.key("Password").value(Password);
            jsonStringer.key("PlatformType").value(2);
            jsonStringer.key("AppVersion").value(myVersion());
            jsonStringer.key("BookMonthlyID").value(item.getBookMonthlyID());
            jsonStringer.key("CategoryId").value(BookID);
            // isAgree is true from the dialog's first button and false from its second; either
            // answer continues to the download when the server accepts it.
            jsonStringer.key("IsAgree").value(isAgree);
            jsonStringer.endObject();
            Map<String,String> mCBCString=  Encryption.getEncryption(jsonStringer.toString());//cbc加密
            String MD5String= Encryption.getMD5(jsonStringer.toString());//md5加密
            String CBCString= mCBCString.get("CBCString");
            jsonStringer = new JSONStringer().object();
            jsonStringer.key("BookcaseParaHashCBC").value(CBCString);
            jsonStringer.key("BookcaseParaHashMd5").value(MD5String);
            jsonStringer.endObject();
            JSONObject object = new JSONObject(jsonStringer.toString());
            String URL = getString(R.string.request_url) + "Bookcase/InsertGivingUserPhone";

            MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                    Request.Method.POST, URL, object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // On success the loading dialog stays up, because downloadMethod is called
                    // with isPopHit true and downloadPath's reply closes it.
                    try {
                        String msg = getResources().getString(R.string.request_faild);
                        if(!response.equals("")&&response!=null){
                            boolean data=response.getBoolean("IsSuccess");
                            String string =response.getString("ReturnMessage");
                            if (string!=null&&!"".equals(string)&&!"null".equals(string)){
                                msg= string;
                            }
                            if (data){
                                // Clearing the hint means later taps on this issue skip the
                                // consent dialog and download directly.
                                item.setIsPopupHint(false);
                                // position is the index in the list, taken from the row's
                                // leftPosition or rightPosition.
                                list.set(position,item);
                                downloadListAdapter.setList(list);
                                downloadListAdapter.notifyDataSetChanged();
                                downloadMethod(item,true);
                            } else {
                                dismissLoading();
                                ShowDialogView.showDialogSingle(BookShelfDetailActivity.this, msg, "知道了");
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoading();
                    MessShow(VolleyErrorHelper.getMessage(error, BookShelfDetailActivity.this));
                }
            });
            myJsonObjectRequest.setTag(BookShelfDetailActivity.class.getSimpleName());
            VolleyTool.getInstance(this).getmRequestQueue().add(myJsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every download event just redraws the row that was last bound to this download; the holder
     * comes from the user tag set in getView.
     */
    private class DownloadRequestCallBack extends RequestCallBack<File> {

        private void refreshListItem() {
            // The tag is null until getView has attached a holder; until then events change
            // nothing on screen.
            if (userTag == null) return;
            // The weak reference lets the holder and its views be collected while the download
            // keeps running; a collected holder is skipped.
            WeakReference<DownloadItemViewHolder> tag = (WeakReference<DownloadItemViewHolder>) userTag;
            DownloadItemViewHolder holder = tag.get();
            if (holder != null) {
                holder.refresh();
            }
        }

        @Override
        public void onStart() {
            refreshListItem();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            refreshListItem();
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            refreshListItem();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            refreshListItem();
        }

        @Override
        public void onCancelled() {
            refreshListItem();
        }
    }

    /**
     * A background thread moves the bar from 0 to 100 in steps of one every 100 ms, about 10
     * seconds; because count is a field, a reset to 0 elsewhere restarts the climb while the
     * thread runs.
     */
    private void showProgress(final ProgressBar bar){
        count=0;
        bar.setMax(100);
        bar.setProgress(0);
        bar.setIndeterminate(false);
        new Thread(){
            @Override
            public void run() {
                try {
                    while (count<=100) {
                        bar.setProgress(count++);
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void showWindow(int index,String path) {
        // The flag is set before fullScreenChange, which reads it to enter full screen.
        isIndex=true;
        fullScreenChange();
        // The popup and its views are created on first use and reused for later downloads.
        if(popupWindow==null){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 引入窗口配置文件
            mkView = inflater.inflate(R.layout.bookshelf_mk, null);
            popupWindow = new PopupWindow(mkView, LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            txt_countDown=(TextView)mkView.findViewById(R.id.txt_countDown);
            img=(ImageView)mkView.findViewById(R.id.imgPath);
            progressBar = (ProgressBar)mkView.findViewById(R.id.progress_bg);
        }
        ImageLoader.getInstance().displayImage(path, img,getBookImg());
        showProgress(progressBar);

        // Any running countdown is cancelled so only the newest timer dismisses the popup.
        if(myTimer!=null){myTimer.cancel();}
        // Three seconds in one-second ticks; when it ends the popup closes and full screen is
        // left.
        myTimer = new MyTimer(3000, 1000);
        myTimer.start();
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // The anchor view only gives the popup a window to attach to; the full-size popup is
        // centered in either case.
        if(index==1){
            popupWindow.showAtLocation((View) findViewById(R.id.btn_function), Gravity.CENTER, 0, 0);
        }else{
            popupWindow.showAtLocation((View) findViewById(R.id.btn_function1), Gravity.CENTER, 0, 0);
        }

    }

    /**
     * Drives the advert popup: each tick shows the seconds left and the finish restores the window
     * and closes the popup.
     */
    class MyTimer extends CountDownTimer {
        public MyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Clearing the flag first makes fullScreenChange remove the full-screen flags before
            // the popup goes away.
            isIndex=false;
            fullScreenChange();
            popupWindow.dismiss();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left by integer division; 1999 ms left shows 1.
            txt_countDown.setText(millisUntilFinished/1000 + "");
        }
    }

    /**
     * Adds both FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS while isIndex is true, and clears both
     * when it is false.
     */
    public void fullScreenChange(){

        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (isIndex){
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }else{
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(params);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
