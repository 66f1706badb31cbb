/*
 * Shows a city list and a downloaded-city list as two panels of one screen, and drives city
 * downloads through DownloadService. Each FileState's integer state (0 ready to read, 1
 * downloading, -1 paused, 3 waiting, 2 not started) picks both its row's look and what its button
 * does. New starts need fewer than two entries in state 1, and a freed slot goes to the last
 * waiting entry. UpdateReceiver applies "updateUI" progress broadcasts to list_collection and to
 * the row holders recorded in refresh. Opening a readable city runs CollectionTask, then
 * TopicsActivity.
 */
package pellarix.cityapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.gonglve.nn.R;

import edu.down.viking.entity.FileState;
import edu.down.viking.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pellarix.cityapp.CommonActivity;
import pellarix.cityapp.model.BaiduPush;

public class CollectionsActivity extends CommonActivity
{
	private TextView title_right_button;
	private ImageView title_left_button;
	private ListView listview_collection;
	private ListView listview_download;
	public List<FileState> list_collection = null;
	public List<FileState> list_download = null;
	private CollectionDownAdapter adapter_collection;
	private DownloadAdapter adapter_download;
	private String url_word;
	private String title_word;
	private String content_word;
	/**
	 * Latest CollectionTask; each open calls cancel on the previous one before replacing it.
	 */
	private CollectionTask task;
	private UpdateReceiver myReceiver;	
	/**
	 * Maps each row holder showing an unfinished download to that download's url; UpdateReceiver
	 * scans it on every progress broadcast to move the matching bars. Holders are compared by
	 * identity, so a recycled holder's entry is overwritten on its next put rather than
	 * duplicated.
	 */
	private Map<ViewHolder, String> refresh = new HashMap<ViewHolder, String>();
	public  static final String KEY_TOPIC_POSITION = "collections";
	/**
	 * Index into list_download of the row whose delete dialog (id 70) was opened; the dialog's OK
	 * handler reads it at click time.
	 */
	private int select;
	private RelativeLayout layout_collection,layout_download;
	private TextView is_promoted,not_promoted;
	private ImageView right_line,left_line;
	/**
	 * Back and the title's left button share this logic. From the downloaded panel it returns to
	 * the city panel; from the city panel it opens TopicsActivity when a current city is saved,
	 * and otherwise asks before finishing.
	 */
	@Override
	public void onBackPressed()
	{
		if(layout_collection.getVisibility() == View.GONE)
		{
			setTitleText("城市选择");
			// The city list is reloaded from dao for the tab saved under "ispromoted", falling
			// back to true when that key was never written, so the panel matches the tab
			// highlighted in onResume.
			if(my_application.addcolumn.contains("ispromoted"))
			{
				list_collection = dao.getFileState(my_application.addcolumn.getBoolean("ispromoted", true),null);
			}else
			{
				list_collection = dao.getFileState(true,null);
			}
			adapter_collection.setList(list_collection);
			adapter_collection.notifyDataSetChanged();
			// Unlike the left button's own handler, this path also hides the left button and its
			// divider.
			title_left_button.setVisibility(View.GONE);
			left_line.setVisibility(View.GONE);
			title_right_button.setVisibility(View.VISIBLE);
			right_line.setVisibility(View.VISIBLE);
			layout_collection.setVisibility(View.VISIBLE);
			layout_download.setVisibility(View.GONE);
		}else
		{
			// en_name is written when a readable city is opened and removed when that city is
			// deleted; while it is present, leaving goes to TopicsActivity instead of closing the
			// screen.
			if(my_application.addcolumn.contains("en_name"))
			{
				Intent it = new Intent(getApplicationContext(),TopicsActivity.class);
			    it.putExtra("title_text", "全部城市");
			    startCollectionActivity(it);
		        overridePendingTransition(0,R.anim.zoomout);
			}else
			{
				// Dialog 60 asks to cancel downloads and exit; its OK button calls finish, and
				// onDestroy then sends the stop flag to DownloadService.
				showDownDialog(60);
			}
		}
	}
	
	
	/**
	 * Builds both panels with empty lists; the data is loaded in onResume, which follows onCreate.
	 * The city panel shows first, and the downloaded panel stays GONE until the right title button
	 * is pressed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("state", "create");
		// "collection_dead" is set to "no" here and to "yes" in onDestroy, so the shared
		// preferences record whether this screen is alive.
		my_application.addcolumn.edit().putString("collection_dead", "no").commit();
		// The receiver gets the same refresh map that getView fills, so both sides see the same
		// holder-to-url entries.
		myReceiver = new UpdateReceiver(refresh);
		myReceiver.registerAction("updateUI"); 
		myReceiver.registerAction("finishactivity");
		setContentView(R.layout.activity_collections);
		// Extras from a notification; when notification_title is non-empty, goDialog forwards all
		// three to DialogActivity.
		title_word=getIntent().getStringExtra("notification_title");
		content_word=getIntent().getStringExtra("notification_content");
		url_word=getIntent().getStringExtra("URL");
		goDialog(title_word);
		title_right_button = (TextView)findViewById(R.id.title_right_button);
		title_left_button = (ImageView)findViewById(R.id.title_left_button);
		title_right_button.setVisibility(View.VISIBLE);
		title_left_button.setVisibility(View.VISIBLE);
		title_left_button.setImageResource(R.drawable.back_btn_bg);
		right_line = (ImageView)findViewById(R.id.right_line);
		left_line = (ImageView)findViewById(R.id.left_line);
		right_line.setVisibility(View.VISIBLE);
		left_line.setVisibility(View.VISIBLE);
		
		layout_collection=(RelativeLayout)findViewById(R.id.collection_select);
		layout_collection.setVisibility(View.VISIBLE);
		list_collection = new ArrayList<FileState>();
		listview_collection = (ListView)findViewById(R.id.c_listview);
		adapter_collection = new CollectionDownAdapter(list_collection);
		listview_collection.setOnItemClickListener(clicklistviewbutton);
		is_promoted=(TextView)findViewById(R.id.tab1);
		not_promoted=(TextView)findViewById(R.id.tab2);
		is_promoted.setOnClickListener(clickTextTab1);
		not_promoted.setOnClickListener(clickTextTab2);
		
		layout_download=(RelativeLayout)findViewById(R.id.download_select);
		layout_download.setVisibility(View.GONE);
		list_download=new ArrayList<FileState>();
		listview_download = (ListView)findViewById(R.id.d_listview);
		listview_collection.setAdapter(adapter_collection);
		adapter_download = new DownloadAdapter(list_download);
		listview_download.setAdapter(adapter_download);
		listview_download.setOnItemClickListener(clicklistdownviewbutton);
		
		// Switches to the downloaded panel. list_collection is written back through dao before the
		// downloaded list is queried from dao, so any state changed on this screen is stored
		// before that query.
		title_right_button.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				setTitleText("已下载");
				dao.updateFileDownState(list_collection);
				list_download = dao.getFileState(false,"state");
				adapter_download.setList(list_download);
				adapter_download.notifyDataSetChanged();
				title_right_button.setVisibility(View.GONE);
				right_line.setVisibility(View.GONE);
				title_left_button.setVisibility(View.VISIBLE);
				left_line.setVisibility(View.VISIBLE);
				layout_collection.setVisibility(View.GONE);
				layout_download.setVisibility(View.VISIBLE);
			}
		});
		// Same branch as onBackPressed, except that the left button and its divider stay visible
		// when returning to the city panel.
		title_left_button.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(layout_collection.getVisibility() == View.GONE)
				{
					setTitleText("城市选择");
					if(my_application.addcolumn.contains("ispromoted"))
					{
						list_collection = dao.getFileState(my_application.addcolumn.getBoolean("ispromoted", true),null);
					}
					else
					{
						list_collection = dao.getFileState(true,null);
					}
					adapter_collection.setList(list_collection);
					adapter_collection.notifyDataSetChanged();
					title_right_button.setVisibility(View.VISIBLE);
					right_line.setVisibility(View.VISIBLE);
					layout_collection.setVisibility(View.VISIBLE);
					layout_download.setVisibility(View.GONE);
				}else
				{
					if(my_application.addcolumn.contains("en_name"))
					{
						Intent it = new Intent(getApplicationContext(),TopicsActivity.class);
					    it.putExtra("title_text", "全部城市");
					    startCollectionActivity(it);
				        overridePendingTransition(0,R.anim.zoomout);
					}else
					{
						showDownDialog(60);
					}
				}
			}
		});
	}
	
	/**
	 * Reloads both lists from dao on each resume and highlights the tab saved in "ispromoted";
	 * with no saved value the first tab (true) is used. The adapters get the new list objects
	 * through setList because the fields are reassigned to the lists dao returns.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("state", "resume");
		list_download.clear();
		list_download = dao.getFileState(false,"state");
		adapter_download.setList(list_download);
		adapter_download.notifyDataSetChanged();
		list_collection.clear();
		if(my_application.addcolumn.contains("ispromoted")){
			boolean is = my_application.addcolumn.getBoolean("ispromoted", true);
			list_collection = dao.getFileState(is,null);
			if(is){
				is_promoted.setBackgroundResource(R.drawable.collection_background);
				not_promoted.setBackgroundResource(R.drawable.collection_background_not);
			}else{
				not_promoted.setBackgroundResource(R.drawable.collection_background);
				is_promoted.setBackgroundResource(R.drawable.collection_background_not);
			}
		}else
		{
			list_collection = dao.getFileState(true,null);
		
			is_promoted.setBackgroundResource(R.drawable.collection_background);
			not_promoted.setBackgroundResource(R.drawable.collection_background_not);	
		}
		adapter_collection.setList(list_collection);
		adapter_collection.notifyDataSetChanged();
		// Page timing pairs with onPageEnd in onPause under the same page label.
		StatService.onPageStart(this,"下载列表页");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("state", "pause");
		// Writes list_collection back through dao each time the screen pauses; onResume later
		// rebuilds both lists from dao.
		dao.updateFileDownState(list_collection);
		StatService.onPageEnd(this,"下载列表页");
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d("state", "destroy");
		// Counterpart of the "no" written in onCreate.
		my_application.addcolumn.edit().putString("collection_dead", "yes").commit();
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		// The "stop" flag is sent on every destroy, including the one that follows dialog 60's OK.
		intent.putExtra("flag", "stop");
		startService(intent);
		unregisterReceiver(myReceiver);
	}
	
	/**
	 * Goes through the activity's managed dialogs, so onCreateDialog builds each id once and later
	 * calls reuse that dialog.
	 */
	public void showDownDialog(int id)
	{
		showDialog(id, null);
	}
	
	/**
	 * Id 70 is the delete-city confirmation opened from the downloaded list, and id 60 is the
	 * leave confirmation; any other id goes to the base implementation. Because each dialog is
	 * cached, its handlers read select and the lists at click time rather than capturing them.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		final AlertDialog.Builder builder;
		Dialog result;
		if(70 == id)
		{
			builder = new AlertDialog.Builder(this);
			builder.setMessage("确定要删除当前城市吗?");
			builder.setCancelable(false);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				    // The city files live under files/pellarix/<en_name>/. Each file is deleted only
				    // if it exists, so a partially removed city can still be cleared.
				    String root = getFilesDir().getAbsolutePath()+ File.separator +"pellarix" + File.separator + list_download.get(select).en_name+File.separator;
					String name=list_download.get(select).en_name;
					File dbname = new File(root,name+".db");
					File icon = new File(root,"Icon@2x.png");
					File defaul = new File(root,"Default@2x.png");
					File headerpic = new File(root,"Cover_HeaderPic@2x.png");
					if(dbname.exists())
					{
						dbname.delete();
					}
					if(icon.exists())
					{
						icon.delete();
					}
					if(defaul.exists())
					{
						defaul.delete();
					}
					if(headerpic.exists())
					{
						headerpic.delete();
					}
					// When the deleted city is the current one, the saved current-city keys are
					// cleared too, including the entries stored under en_name and under en_name
					// plus "1", so leaving then asks through dialog 60 instead of opening
					// TopicsActivity.
					if(list_download.get(select).en_name.equals(my_application.addcolumn.getString("en_name", ""))){
						my_application.addcolumn.edit().remove("en_name").commit();
						my_application.addcolumn.edit().remove("zh_name").commit();
						my_application.addcolumn.edit().remove(list_download.get(select).en_name+"1").commit();
						my_application.addcolumn.edit().remove(list_download.get(select).en_name).commit();
						}
					// The push tag named after the city is removed along with its files.
					BaiduPush.deleteTag(getApplicationContext(),list_download.get(select).en_name);
					// The entry is marked state 2 in dao before its record is deleted by url.
					dao.updateFileState(2, list_download.get(select).url);
					dao.delete(list_download.get(select).url);
					Toast.makeText(getApplicationContext(), "删除成功!", Toast.LENGTH_LONG).show();
					// The row is removed from the in-memory list by index select, and only the
					// downloaded list's adapter is refreshed; list_collection is re-queried with
					// false regardless of the saved tab.
					list_download.remove(select);
					list_collection = dao.getFileState(false,null);
					adapter_download.setList(list_download);
					adapter_download.notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			result = builder.create();
		}else if(60 == id)
		{
			// OK finishes the activity, and Cancel only closes the dialog. Both dialogs are
			// non-cancelable, so the back key and outside taps do not dismiss them.
			builder=new AlertDialog.Builder(this);
			builder.setMessage("确定要取消下载并退出吗?");
			builder.setCancelable(false);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			result = builder.create();
		}else
		{
			result=super.onCreateDialog(id, args);
		}
		return result;
	}
	/**
	 * Row tap in the downloaded list.
	 */
	private AdapterView.OnItemClickListener clicklistdownviewbutton = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// A row opens only when its state is 0 and the database
			// files/pellarix/<en_name>/<en_name>.db exists. The city becomes the current one in
			// shared preferences, and a new CollectionTask loads it.
			if(list_download.get(position).state==0 && 
				    new File(my_application.getFilesDir().getAbsolutePath()+ File.separator + "pellarix"+File.separator +list_download.get(position).en_name,list_download.get(position).en_name+".db").exists())
				    	{
				    		my_application.addcolumn.edit().putString("en_name", list_download.get(position).en_name).commit();
				    		my_application.addcolumn.edit().putString("zh_name", list_download.get(position).zh_name).commit();
							if(task!=null)
				    		{
				    			task.cancel();
				    		}
				    		task = new CollectionTask();
				    		task.execute("");
				    	}else{
				    		// Any other case marks the entry 2 in memory only; onPause writes back
				    		// list_collection, not this list.
				    		list_download.get(position).state = 2;
							adapter_download.setList(list_download);
							adapter_download.notifyDataSetChanged();
				    		
				    	}
		}
	};
	/**
	 * Row tap in the city list, with the same opening rule as the downloaded list.
	 */
	private AdapterView.OnItemClickListener clicklistviewbutton = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			if(list_collection.get(position).state==0 && 
				    new File(my_application.getFilesDir().getAbsolutePath()+ File.separator + "pellarix"+File.separator+list_collection.get(position).en_name,list_collection.get(position).en_name+".db").exists())
				    	{
				    		my_application.addcolumn.edit().putString("en_name", list_collection.get(position).en_name).commit();
				    		my_application.addcolumn.edit().putString("zh_name", list_collection.get(position).zh_name).commit();
							if(task!=null)
				    		{
				    			task.cancel();
				    		}
				    		task = new CollectionTask();
				    		task.execute("");
				    	}else if(list_collection.get(position).state==0){
				    		list_collection.get(position).state = 2;
							adapter_collection.setList(list_collection);
							adapter_collection.notifyDataSetChanged();
				    		
				    	}
		}
	};
	
	/**
	 * Counts entries in state 1 in the given list; for example, states [1, 3, 1, 0] give 2, which
	 * makes the next start wait.
	 */
	private int getcount(List<FileState> list)
	{
		int count =0;
		for(int i=0;i<list.size();i++)
		{
			if(list.get(i).state==1)
			{
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns the index of the last entry in state 3, or -1 if none. The scan keeps overwriting
	 * position, so for states [3, 0, 3] it returns 2.
	 */
	private int getLastWaitingPosition()
	{
		int position=-1;
		for(int i=0;i<list_collection.size();i++)
		{
			if(list_collection.get(i).state==3)
			{
				position=i;
			}
		}
		return position;
	}
	
	/**
	 * Same count as getcount but always over list_collection; getView's state 3 branch uses it.
	 */
	private int getFileStateCount()
	{
		int count =0;
		for(int i=0;i<list_collection.size();i++)
		{
			if(list_collection.get(i).state==1)
			{
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Only the in-memory list changes; nothing is sent to DownloadService or written through dao
	 * here.
	 */
	private void changeFileState()// resets waiting, downloading and paused entries to not started
	{
		for(int i=0;i<list_collection.size();i++)
		{
			if(list_collection.get(i).state==3 || list_collection.get(i).state==1 || list_collection.get(i).state==-1)
			{
				list_collection.get(i).state=2;
				list_collection.get(i).completeSize=0;
			}
		}
	}
	
	/**
	 * Adapter for the city list. getView both renders a row from its FileState state and installs
	 * the button that moves that state between 2, 1, -1 and 3, or opens the city in state 0.
	 */
	class CollectionDownAdapter extends BaseAdapter
	{
		private List<FileState> list =null;
		private LayoutInflater inflater =null;
		
		/**
		 * The list is held by reference; the activity swaps it through setList and then calls
		 * notifyDataSetChanged.
		 */
		public CollectionDownAdapter(List<FileState> list)
		{
		 	inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list=list;
		}
		@Override
		public int getCount()
		{
			return list.size();
		}
		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
	    {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_collections, null);
 				// Row height is screen_width/3.6, so 720 px gives 200. The cover image below is
 				// loaded at screen_width/3 by that height, for example 240 by 200.
 				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, (int)(my_application.screen_width/3.6));
 				convertView.findViewById(R.id.collection).setLayoutParams(params);
				holder = new ViewHolder();
				holder.country=(TextView)convertView.findViewById(R.id.country);
				holder.country.setTypeface(my_application.Bold);
				holder.collection_size = (TextView)convertView.findViewById(R.id.collection_size);
				holder.collection_size.setTypeface(my_application.Light);
				holder.collection_name = (TextView)convertView.findViewById(R.id.collection_name);
				holder.collection_name.setTypeface(my_application.Bold);
				holder.collection_date = (TextView)convertView.findViewById(R.id.collection_date);
				holder.collection_date.setTypeface(my_application.Light);
				holder.collection_icon = (ImageView)convertView.findViewById(R.id.collection_icon);
				holder.collection_down = (ImageView)convertView.findViewById(R.id.collection_down);
				holder.progressbar=(ProgressBar)convertView.findViewById(R.id.myprogress);
				holder.precent=(TextView)convertView.findViewById(R.id.rateing);
				holder.precent.setTypeface(my_application.Light);
				holder.progress=(RelativeLayout)convertView.findViewById(R.id.layout_progress);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			final FileState fileState = list.get(position);
			imageDownload(fileState.city_cover_pic, holder.collection_icon, my_application.screen_width/3, (int)(my_application.screen_width/3.6));
			holder.collection_name.setText(fileState.zh_name);
			holder.country.setText(fileState.country);
			// The country header shows only on the first row of a run with the same country. At
			// position 0, list.get(-1) throws and the catch sets type 2, so the first row always
			// shows it; a null country also lands in the catch.
			int type=0;
			try {
				if(fileState.country.equals(list.get(position-1).country))
				{					
					type=1;
				}
				else
				{
					type=2;
				}
			} catch (Exception e) {
				type=2;
			}finally{
				if(type==1){
					holder.country.setVisibility(View.GONE);
				}else if(type==2){
					holder.country.setVisibility(View.VISIBLE);
				}
			}					
			// State 0 shows the date (the text of modified_at before its first space) and a read
			// label, with no progress bar.
			if(fileState.state==0)
			{
				holder.collection_date.setVisibility(View.VISIBLE);
				holder.collection_date.setText(fileState.modified_at.split("\\ ")[0]);
				holder.progress.setVisibility(View.GONE);
				holder.collection_down.setImageResource(R.drawable.download_end);
				holder.collection_size.setText("阅读");
			}else if(fileState.state==2)
			{
				holder.collection_date.setVisibility(View.VISIBLE);
				holder.collection_date.setText(fileState.modified_at.split("\\ ")[0]);
				holder.progress.setVisibility(View.GONE);
				holder.collection_down.setImageResource(R.drawable.downloaded_start);
				// The size in bytes is shown in megabytes with two decimals; for example, 5242880
				// gives "5.00 M".
				String size = String.format("%.2f ",(double)fileState.fileSize/1024/1024);
				holder.collection_size.setVisibility(View.VISIBLE);
				holder.collection_size.setText(size+"M");
			}else if(fileState.state==1)
			{
				holder.collection_date.setVisibility(View.GONE);
				holder.progress.setVisibility(View.VISIBLE);
				holder.collection_down.setImageResource(R.drawable.download_stop);
				holder.collection_size.setVisibility(View.VISIBLE);
				holder.collection_size.setText("下载中");
				// Unfinished rows register their holder in refresh, so progress broadcasts can
				// move this bar without a full list refresh.
				refresh.put(holder, fileState.url);
			}else if(fileState.state==-1)
			{
				holder.collection_date.setVisibility(View.GONE);
				holder.progress.setVisibility(View.VISIBLE);
				holder.collection_down.setImageResource(R.drawable.downloaded_start);
				holder.collection_size.setVisibility(View.VISIBLE);
				holder.collection_size.setText("已暂停");
				refresh.put(holder, fileState.url);
			}else if(fileState.state==3)
			{
				holder.collection_date.setVisibility(View.GONE);
				holder.progress.setVisibility(View.VISIBLE);
				// Rendering a waiting row can start it. If fewer than two entries of
				// list_collection are in state 1, the service is asked to start it, and it becomes
				// 1 right here in getView.
				if(getFileStateCount()<2)
				{
					holder.collection_down.setImageResource(R.drawable.download_stop);
					holder.collection_size.setVisibility(View.VISIBLE);
					holder.collection_size.setText("下载中");
					Intent intent = new Intent();
					intent.setClass(CollectionsActivity.this, DownloadService.class);
				    intent.putExtra("flag", "startState");
					intent.putExtra("fileState", fileState);
					startService(intent);
					fileState.state=1;
				}else
				{
					holder.collection_down.setImageResource(R.drawable.downloaded_start);
					holder.collection_size.setVisibility(View.VISIBLE);
					holder.collection_size.setText("等待中");
				}
				refresh.put(holder, fileState.url);
			}
			// Percent is completeSize over fileSize times 100, truncated; for example, 512 of 1024
			// gives 50.
			if((fileState.state==1) || (fileState.state==-1) || (fileState.state==3))
			{
				float num = (float) fileState.completeSize / fileState.fileSize;
				int result = (int) (num * 100);
				holder.progressbar.setProgress(result);
				holder.precent.setText(result+"%");
			}
			// Final copy of holder for the click listener. The listener also captures fileState,
			// so a click acts on the entry bound when this row was last rendered.
			final ViewHolder clickHolder = holder;
			holder.collection_down.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// State 0 opens the city when its database exists, as a row tap does;
					// otherwise the row turns into state 2 and shows its size.
					if(fileState.state==0)
					{
						if(new File(my_application.getFilesDir().getAbsolutePath()+ File.separator + "pellarix"+File.separator+fileState.en_name,fileState.en_name+".db").exists())
						{
							my_application.addcolumn.edit().putString("en_name", fileState.en_name).commit();
							my_application.addcolumn.edit().putString("zh_name", fileState.zh_name).commit();
							if(task!=null)
				    		{
				    			task.cancel();
				    		}
				    		task = new CollectionTask();
				    		task.execute("");
						}else{
							fileState.state=2;
							clickHolder.collection_down.setImageResource(R.drawable.downloaded_start);
							clickHolder.collection_size.setVisibility(View.VISIBLE);
							String size = String.format("%.2f ",(double)fileState.fileSize/1024/1024);
							clickHolder.collection_size.setText(size+"M");
						}
					}else if(fileState.state==2)
					{
						// State 2 starts the download if fewer than two entries of this list are
						// downloading, and otherwise queues it as 3. The holder goes into refresh
						// either way, so later broadcasts reach it.
						clickHolder.progress.setVisibility(View.VISIBLE);
						clickHolder.collection_date.setVisibility(View.GONE);
						refresh.put(clickHolder, fileState.url);
						if(getcount(list)<2)
						{
							Intent intent = new Intent();
							intent.setClass(CollectionsActivity.this, DownloadService.class);
					    	intent.putExtra("flag", "startState");
							intent.putExtra("fileState", fileState);
							startService(intent);
							clickHolder.collection_down.setImageResource(R.drawable.download_stop);
							clickHolder.collection_size.setVisibility(View.VISIBLE);
							clickHolder.collection_size.setText("下载中");
							fileState.state=1;
						}else
						{
							clickHolder.collection_down.setImageResource(R.drawable.downloaded_start);
							clickHolder.collection_size.setVisibility(View.VISIBLE);
							clickHolder.collection_size.setText("等待中");
							fileState.state=3;
						}
						// list.set puts back the same object; the state change is already in
						// place.
						list.set(position,fileState);
					}else if((fileState.state==1) || (fileState.state==-1))
					{
						// In states 1 and -1 the bar is first refreshed from completeSize. A
						// waiting entry (3) has no branch, so tapping its button does nothing.
						float num = (float) fileState.completeSize / fileState.fileSize;
						int result = (int) (num * 100);
						clickHolder.progressbar.setProgress(result);
						clickHolder.precent.setText(result+"%");
						// At exactly 99 percent the click only refreshes the bar, and the download
						// keeps running. Otherwise the state becomes -1 before the intent is
						// built, and setState carries that entry to the service.
						if(fileState.state==1 && result!=99){
							fileState.state=-1;
							clickHolder.collection_down.setImageResource(R.drawable.downloaded_start);
							clickHolder.collection_size.setVisibility(View.VISIBLE);
							clickHolder.collection_size.setText("已暂停");
							Intent intent = new Intent();
							intent.setClass(CollectionsActivity.this, DownloadService.class);
					    	intent.putExtra("flag", "setState");
							intent.putExtra("fileState", fileState);
							startService(intent);
							// Pausing frees a download slot. getLastWaitingPosition returns the last waiting
							// entry, so that entry is started in its place.
							int number=getLastWaitingPosition();
							if(number!=-1)
							{
								Intent intent1 = new Intent();
								intent1.setClass(CollectionsActivity.this, DownloadService.class);
								intent1.putExtra("flag", "startState");
								intent1.putExtra("fileState", list.get(number));
								startService(intent1);
								list.get(number).state=1;
								list.set(number,list.get(number));
								adapter_collection.notifyDataSetChanged();
							}
						}else if(fileState.state==-1){
							// Resuming sends the same setState flag as pausing, with the state
							// already set to 1. When two downloads are running, the entry queues
							// as 3 instead and nothing is sent.
							if(getcount(list)<2)
							{
								fileState.state=1;
								clickHolder.collection_down.setImageResource(R.drawable.download_stop);
								clickHolder.collection_size.setVisibility(View.VISIBLE);
								clickHolder.collection_size.setText("下载中");
								Intent intent1 = new Intent();
								intent1.setClass(CollectionsActivity.this, DownloadService.class);
						    	intent1.putExtra("flag", "setState");
								intent1.putExtra("fileState", fileState);
								startService(intent1);
							}else
							{
								fileState.state=3;
								clickHolder.collection_down.setImageResource(R.drawable.downloaded_start);
								clickHolder.collection_size.setVisibility(View.VISIBLE);
								clickHolder.collection_size.setText("等待中");
							}
							list.set(position,fileState);
						}						
					}
				}
			});
			return convertView;
	    }
		public List<FileState> getList()
		{
			return list;
		}
		public void setList(List<FileState> list)
		{
			this.list = list;
		}
	 }
	
	/**
	 * Adapter for the downloaded list. Each row shows cover, name and date, and its button opens
	 * delete dialog 70 for that position.
	 */
	class DownloadAdapter extends BaseAdapter
	{
		private List<FileState> list =null;
		private LayoutInflater inflater =null;
		
		public DownloadAdapter(List<FileState> list)
		{
		 	inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list=list;
		}
		@Override
		public int getCount()
		{
			return list.size();
		}
		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
	    {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_downloaded, null);
 				// Rows here are screen_width/4 tall, for example 180 for 720.
 				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, my_application.screen_width/4);
 				convertView.findViewById(R.id.download_layout).setLayoutParams(params);
				holder = new ViewHolder();
				holder.collection_name = (TextView)convertView.findViewById(R.id.collection_name);
				holder.collection_name.setTypeface(my_application.Bold);
				holder.collection_date = (TextView)convertView.findViewById(R.id.collection_date);
				holder.collection_date.setTypeface(my_application.Light);
				holder.collection_icon = (ImageView)convertView.findViewById(R.id.collection_icon);
				holder.collection_down = (ImageView)convertView.findViewById(R.id.collection_down);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			final FileState fileState = list.get(position);
			imageDownload(fileState.city_cover_pic, holder.collection_icon, my_application.screen_width/3, my_application.screen_width/4);
			holder.collection_name.setText(fileState.zh_name);
			holder.collection_date.setText(fileState.modified_at.split("\\ ")[0]);
			holder.collection_down.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v){
					// select is stored before the dialog is shown because the cached dialog's OK
					// handler reads it.
					select=position;
					showDownDialog(70);
				}
			});
			return convertView;
	    }
		public List<FileState> getList()
		{
			return list;
		}
		public void setList(List<FileState> list)
		{
			this.list = list;
		}
		/**
		 * Inside DownloadAdapter this nested ViewHolder shadows the activity-level one, so these
		 * holders can never be keys in refresh.
		 */
		class ViewHolder
		{
			TextView collection_name;
			TextView collection_date;
			ImageView collection_icon;
			ImageView collection_down;
		}
	 }
	
	/**
	 * Loads the selected city off the main thread and opens TopicsActivity only when loading
	 * succeeded.
	 */
	public class CollectionTask extends MyAsyTask
	{
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if(result.equals("true"))
			{
				Intent it = new Intent(getApplicationContext(),TopicsActivity.class);
			    it.putExtra("title_text", "全部城市");
			    startActivity(it);
		        overridePendingTransition(0,R.anim.zoomout);
			}
		}
		@Override
		protected String doInBackground(Object... params)
		{
			// city.initCity runs before city.SurpriseAndAds. An exception from either yields
			// "false", so onPostExecute leaves the screen as it is and the trace is only printed.
			String result = "true";
			try
			{
				city.initCity();
				city.SurpriseAndAds();
			} catch (Exception e)
			{
				result = "false";
				e.printStackTrace();
			}
			return result;
		}
	}
    
	/**
	 * Opens DialogActivity only for a non-empty notification title; the content and URL are passed
	 * as they are, null or not.
	 */
	private void goDialog(String title_word){
		if(!TextUtils.isEmpty(title_word))
		{
			Intent aIntent = new Intent();
			aIntent.setClass(this, DialogActivity.class);
			aIntent.putExtra("notification_title", title_word);
			aIntent.putExtra("notification_content", content_word);
			aIntent.putExtra("URL", url_word);
			startActivity(aIntent);
		}
	}
	
	/**
	 * Holder for city rows; its identity is the key in refresh.
	 */
	class ViewHolder
    {
	   TextView collection_name;
	   TextView collection_date;
	   TextView collection_size;
	   TextView country;
   	   ImageView collection_icon;
	   ImageView collection_down;
	   ProgressBar progressbar;
	   TextView precent;
	   RelativeLayout progress;
   }
	
	/**
	 * Receives the two actions registered in onCreate: "updateUI" carries progress for one url,
	 * and "finishactivity" closes this screen.
	 */
	class UpdateReceiver extends BroadcastReceiver 
	{
		private Map<ViewHolder, String> refresh;
		public UpdateReceiver(Map<ViewHolder, String> refresh)
		{
			this.refresh=refresh;
		}
	    /**
	     * This constructor leaves refresh null; onCreate uses the map constructor.
	     */
	    public UpdateReceiver(){}
	    /**
	     * Each call registers this same receiver with the activity under a new single-action
	     * filter.
	     */
	    public void registerAction(String action)
	    {
	    	  IntentFilter intentFilter = new IntentFilter();
	    	  intentFilter.addAction(action);
	    	  registerReceiver(this, intentFilter);
	    }
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("updateUI"))
			{
				String url =intent.getStringExtra("url");
				int completeSize= intent.getIntExtra("completeSize", 0);
				for(int i=0;i<list_collection.size();i++)
				{
					FileState fileState = list_collection.get(i);
					// A completeSize of -1 marks a failed download; any other value is the bytes
					// done for the matching url. The success path stops the loop at the first
					// matching entry.
					if(completeSize!=-1 && url.equals(fileState.url)){
						fileState.completeSize = completeSize;
						float num = (float) fileState.completeSize / fileState.fileSize;
						int result = (int) (num * 100);
						// A size past the total, such as 1020 of 1000 giving 102, sends setState
						// with the entry and then resets it to 2. Exactly 1000 of 1000 gives 100
						// and is handled as completion below.
						if(result>100){
							Intent intent1 = new Intent();
							intent1.setClass(CollectionsActivity.this, DownloadService.class);
					    	intent1.putExtra("flag", "setState");
							intent1.putExtra("fileState", fileState);
							startService(intent1);
							fileState.state = 2;
							list_collection.set(i, fileState);
							adapter_collection.setList(list_collection);
							adapter_collection.notifyDataSetChanged();
						}
						// Every registered holder still mapped to this url gets the new percent.
						Set<ViewHolder> set=refresh.keySet();
						for( ViewHolder holder :set){
							if(refresh.get(holder).equals(url))
							{
								holder.progressbar.setProgress(result);
								holder.precent.setText(result+"%");							
							}						
						}
						// On completion the entry becomes 0 and the analytics event "downloadcity"
						// is logged with en_name. The last waiting entry is then started without
						// checking the running count, since this download's slot is now free.
						if(completeSize==fileState.fileSize)
						{
							StatService.onEvent(CollectionsActivity.this, "downloadcity", fileState.en_name,1);
							fileState.state = 0;
							int position = getLastWaitingPosition();
							if(position!=-1)
							{
								Intent intent2 = new Intent();
								intent2.setClass(CollectionsActivity.this, DownloadService.class);
								intent2.putExtra("flag", "startState");
								intent2.putExtra("fileState", list_collection.get(position));
								startService(intent2);
								list_collection.get(position).state=1;
								list_collection.set(position,list_collection.get(position));
							}
							list_collection.set(i, fileState);
							adapter_collection.setList(list_collection);
							adapter_collection.notifyDataSetChanged();
						}
						list_collection.set(i, fileState);
						break;
					}else if(completeSize==-1 && url.equals(fileState.url))
					{
						// On failure the entry returns to 2, and the no-argument showDownDialog is
						// called. This branch has no break, so the scan continues over the rest of
						// the list.
						fileState.state = 2;
						list_collection.set(i, fileState);
						adapter_collection.setList(list_collection);
						adapter_collection.notifyDataSetChanged();
						showDownDialog();
					}
				}
			}else if(intent.getAction().equals("finishactivity"))
			{
				// Closes this activity on a "finishactivity" broadcast.
				CollectionsActivity.this.finish();
			}
		} 
	}
	
	 /**
	  * Tab 1 loads the list with true, and tab 2 mirrors it with false. Each saves the current
	  * list through dao before replacing it, disables clicks on the now active tab and stores the
	  * choice in "ispromoted" for onResume and the back path.
	  */
	 private View.OnClickListener clickTextTab1 = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dao.updateFileDownState(list_collection);
				is_promoted.setBackgroundResource(R.drawable.collection_background);
				not_promoted.setBackgroundResource(R.drawable.collection_background_not);
				list_collection = dao.getFileState(true,null);
				adapter_collection.setList(list_collection);
				adapter_collection.notifyDataSetChanged();
				is_promoted.setClickable(false);
				not_promoted.setClickable(true);
				my_application.addcolumn.edit().putBoolean("ispromoted", true).commit();
			}
		};
		private View.OnClickListener clickTextTab2 = new View.OnClickListener(){
			public void onClick(View view)
			{
				dao.updateFileDownState(list_collection);
				not_promoted.setBackgroundResource(R.drawable.collection_background);
				is_promoted.setBackgroundResource(R.drawable.collection_background_not);
				list_collection = dao.getFileState(false,null);
				adapter_collection.setList(list_collection);
				adapter_collection.notifyDataSetChanged();
				is_promoted.setClickable(true);
				not_promoted.setClickable(false);
				my_application.addcolumn.edit().putBoolean("ispromoted", false).commit();
			}
		};
}
