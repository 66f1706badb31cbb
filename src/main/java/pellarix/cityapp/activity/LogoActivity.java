/*
 * Splash screen that refreshes the city catalogue and then sends the user on. onCreate stores any
 * push notification title, content and URL from the intent, sets up statistics and push, and
 * starts CollectionTask, which downloads the catalogue JSON and writes one row per city through
 * dao. When the task ends, a message delayed by 1.5 seconds on handler picks the next screen,
 * passes the notification extras on, and finishes this activity. A back press skips the wait.
 */
package pellarix.cityapp.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.gonglve.nn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import pellarix.cityapp.CommonActivity;
import pellarix.cityapp.model.BaiduPush;

import app.notice.NoticeHelper;

public class LogoActivity extends CommonActivity {

	private CollectionTask task;
    /**
     * Holds the en_name of every catalogue entry written in this run; the list is later passed to
     * dao.deleteFileState.
     */
    private List<String> c_array;
    private String title_word ;
    private String content_word;  
    private String url_word;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NoticeHelper.showNotice(this);
		setContentView(R.layout.activity_logo);
		c_array = new ArrayList<String>();
		c_array.clear();
		Intent it = this.getIntent();
        title_word = it.getStringExtra("notification_title");
        content_word = it.getStringExtra("notification_content");
        url_word = it.getStringExtra("URL");
		StatService.setSessionTimeOut(30);
		StatService.setLogSenderDelayed(10);
		BaiduPush.startPush(getApplicationContext());
		if(task !=null){
			task.cancel();
		}
		task = new CollectionTask();
		task.execute("");
	}
	
	 @Override
	 public void onBackPressed() {
		 // Drops the pending delayed message 1 and sends message 2 at once, so back jumps straight
		 // to the next screen instead of leaving the app.
		 handler.removeMessages(1);
		 handler.sendEmptyMessage(2);
	 }
	 
		@Override
		public void onStart() {
			super.onStart();
			PushManager.activityStarted(this);
		}
		
		@Override
		protected void onNewIntent(Intent intent) {
			// Replaces the stored intent so that later getIntent calls return the new one.
			this.setIntent(intent);
		}
		
		@Override
		public void onStop() {
			super.onStop();
			PushManager.activityStoped(this);
		}
		
		@Override
		protected void onDestroy(){
			super.onDestroy();
		}
	  /**
	   * Builds a lowercase spelling without tones. Each character in the common CJK range is
	   * replaced by its first pinyin reading, with ü written as v, and every other character is
	   * kept, so "中国 A" becomes "zhongguo A". If the library rejects the format, the text built so
	   * far is returned.
	   */
	  public static String getPinYin(String src)
	    {
	        char[] chars = src.toCharArray();
	        String[] pinyins = new String[chars.length];
	        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
	        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	        format.setVCharType(HanyuPinyinVCharType.WITH_V);
	        String pinyin = "";
	        int length = chars.length;
	        try
	        {
	            for (int i = 0; i < length; i++)
	            {
	                // 判断是否为汉字字符
	                 String st = Character.toString(chars[i]);
	                if (st.matches("[\\u4E00-\\u9FA5]+"))
	                {
	                    pinyins = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);//将汉字的几种全拼都存到pinyins数组中
	                    pinyin += pinyins[0];//取出该汉字全拼的第一种读音并连接到字符串pinyin后
	                }
	                else
	                {
	                    // 如果不是汉字字符，间接取出字符并连接到字符串pinyin后
	                    pinyin += Character.toString(chars[i]);
	                }
	            }
	        }
	        catch (BadHanyuPinyinOutputFormatCombination e)
	        {
	            e.printStackTrace();
	        }
	        return pinyin;
	    }
	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				handler.sendEmptyMessage(2);
			} else if (msg.what == 2) {
				// A back press and the task's end may each send this; only the first starts a screen.
				if (isFinishing()) return;
				// A city counts as ready only when addcolumn holds en_name and the file
				// pellarix/<en_name>/<en_name>.db exists under the app files directory.
				if(!my_application.addcolumn.contains("en_name")||!
						new File(my_application.getFilesDir().getAbsolutePath() + File.separator
								+ "pellarix" + File.separator + my_application.addcolumn.getString("en_name", "1"),
								my_application.addcolumn.getString("en_name", "1")+".db").exists()){
		//如果数据库没有存储默认城市，则进入选择城市版面
					Intent intent = new Intent(getApplicationContext(),
							CollectionsActivity.class);
					intent.putExtra("title_text", "城市选择");
					intent.putExtra("notification_title", title_word);
                    intent.putExtra("notification_content", content_word);
                    intent.putExtra("URL", url_word);
					startActivity(intent);
				}
				else{
					try{
						//如果存储了默认城市并且存在数据库，进入全部城市
						city.initCity();
						Intent intent = new Intent(getApplicationContext(),
								TopicsActivity.class);
						intent.putExtra("title_text", "全部城市");
						intent.putExtra("notification_title", title_word);
	                    intent.putExtra("notification_content", content_word);
	                    intent.putExtra("URL", url_word);
						startActivity(intent);
						}
					catch(Exception e){
						//如果默认城市没有下载，进入选择城市
						Intent intent = new Intent(getApplicationContext(),
								CollectionsActivity.class);
						intent.putExtra("title_text", "城市选择");
						intent.putExtra("notification_title", title_word);
	                    intent.putExtra("notification_content", content_word);
	                    intent.putExtra("URL", url_word);
						startActivity(intent);
					}
					
				}

				// Finishing after either route keeps the splash screen out of the back stack.
				LogoActivity.this.finish();
			}
		}
	};	
  public class CollectionTask extends AsyncTask<Object, String, String> {
		/**
		 * cancel(false) lets a running doInBackground finish, but AsyncTask then skips
		 * onPostExecute, so no routing message is sent.
		 */
		public void cancel() {
			if(!isCancelled()){
			this.cancel(false);}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// This still runs after a failed download, because doInBackground catches every
			// exception and returns null, so the app moves on after 1.5 seconds either way.
			handler.sendEmptyMessageDelayed(1, 1500);
		}
				@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
				public CollectionTask() {
			super();
		}
				@Override
		protected String doInBackground(Object... params) {
			try {
				HttpEntity entity = my_application.clientGet(
						"http://cityapps.example/api/app_collections/", null);
				String data = my_application.parseHttpEntity(entity);
				if (!TextUtils.isEmpty(data)) {
					// A missing key throws a JSONException that ends the loop, so later entries
					// are not written and deleteFileState is not called.
					JSONArray app_collection = new JSONArray(data);
					for (int i = 0; i < app_collection.length(); i++) {
						JSONObject object = (JSONObject) app_collection.get(i);
						ContentValues values = new ContentValues();
						values.put("id", object.getInt("id"));
						values.put("zh_name", object.getString("zh_name"));
						values.put("en_name", object.getString("en_name"));
						values.put("ispromote", object.getString("is_promoted"));
						values.put("download_url", object.getString("download_url").trim());
						values.put("country", object.getString("country"));
						// Every row starts with completeSize 0 and state 2. The country is also
						// stored as pinyin, and both URLs are trimmed before they are stored.
						values.put("completeSize", 0);
						values.put("filesize",object.getInt("file_size"));
						values.put("state", 2);
						values.put("created_at", object.getString("created_at"));
						values.put("pinyin", getPinYin(object.getString("country")));
						values.put("city_cover_pic", object.getString("city_cover_pic").trim());
						values.put("modified_at", object.getString("modified_at"));
						values.put("is_official",object.getString("is_official"));
						c_array.add(object.getString("en_name"));
						dao.insertFileState(values,LogoActivity.this, object.optString("en_name"));
					}					
					dao.deleteFileState(c_array);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}
	
}
