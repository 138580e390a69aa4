/*
 * Shows a grid of other apps, fetched as a JSON array from a catalog endpoint, leaving out this
 * app's own package. onAttach takes a shared bitmap cache from the fragment manager, and
 * onCreateView builds a request queue and an image loader on that cache, then starts the load;
 * onDestroyView stops the queue. A successful response is parsed into AppMeta entries, sorted by
 * priority and handed to AppAdapter, which binds an icon and a name for each cell. A tap logs an
 * analytics event and opens the app's store link, while a failed request shows a network error
 * view whose retry button repeats the load.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppsFragment extends SherlockFragment {
	private GridView gridView;
	private DisplayMetrics metrics;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	/**
	 * Set in onAttach, which runs before onCreateView, so the cache is ready when the ImageLoader
	 * is built.
	 */
	private BitmapCache bitmapCache;
	/**
	 * This app's own package name, compared with each entry's appid to drop this app from the
	 * list.
	 */
	private String packageName;
	private View view;
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.more_apps_fragment, container, false);
		gridView =(GridView) view.findViewById(R.id.appsGrid);
		// These display metrics are passed to the thumbnail helper when icon URLs are built.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		packageName = getActivity().getApplicationContext().getPackageName();
		
		requestQueue = Volley.newRequestQueue(getActivity());
		imageLoader = new ImageLoader(requestQueue, bitmapCache);
		loadData();
		setHasOptionsMenu(true);
		return view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each view starts its own queue in onCreateView; this one's dispatchers stop with it.
		requestQueue.stop();
	}
	
	private void loadData() {
		// Captured by both callbacks: success hides the panel and retry shows it again.
		final View loading = view.findViewById(R.id.loadingPanel);
		
		String store = Constants.MARKETPLACE;
		
		String url = "https://api.appcatalog.example/apps.json?store=" + store;
		
		// Volley delivers both listeners on the main thread, so they can change views directly.
		JsonArrayRequest appsRequest = new JsonArrayRequest(
			url,
			new Response.Listener<JSONArray>() {
		        @Override
		        public void onResponse(JSONArray json) {
		           ArrayList<AppMeta> apps = new ArrayList<AppMeta>(json.length());
		           int len = json.length();
		           // Each element is parsed on its own. One that lacks a required key throws
		           // JSONException and is skipped, and the rest are still shown.
		           for(int i=0;i<len;i++) {
		        	   try {
		        		   AppMeta app =  AppMeta.create(json.getJSONObject(i));
		        		   // Hide your own app from the app list
		        		   if(!app.appid.equals(packageName))
		        			   apps.add(app);
		        	   }
		        	   catch(JSONException ex) {
		        		   
		        	   }
		           }
		           // Sorts by ascending priority, so priorities 3, 1, 2 are listed as 1, 2, 3.
		           // Equal priorities compare as 0, and Collections.sort is stable, so such
		           // entries keep their response order.
		           Collections.sort(apps, new Comparator<AppMeta>(){
					@Override
					public int compare(AppMeta lhs, AppMeta rhs) {
				        return lhs.priority > rhs.priority ? 1 : (lhs.priority == rhs.priority ? 0 : -1);
					}
					
		           });
		           buildGUI(apps);
		           loading.setVisibility(View.GONE);
		        }

		    }, new Response.ErrorListener() {

		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	View errorView = view.findViewById(R.id.errorView);
		        	// The first failure inflates the error layout into the fragment's root view
		        	// and wires up the retry button; later failures only make that existing view
		        	// visible again.
		        	if (errorView == null) {
		        		LayoutInflater inflater = getLayoutInflater(null);
		        		errorView = inflater.inflate(R.layout.network_error, (ViewGroup) view);
		        		Button btn = (Button) errorView.findViewById(R.id.button1);
		        		btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Show loading panel an hide error view
								view.findViewById(R.id.errorView).setVisibility(View.GONE);
								loading.setVisibility(View.VISIBLE);
								view.requestLayout();
								// The retry sends a new request on the same queue; success hides
								// the loading panel again, and failure shows the error view again.
								loadData();
								
							}
		        			
		        		});
		        	}
		        	else {
		        		errorView.setVisibility(View.VISIBLE);
		        	}
		        	
		        }
		    });
		requestQueue.add(appsRequest);
		requestQueue.start();
	}
	
	
	
	private void buildGUI(final ArrayList<AppMeta> apps) {
		// A response can arrive after the fragment is detached, when getActivity returns null, so
		// nothing is built in that case.
		if (isAdded()) {
			AppAdapter adapter = new AppAdapter(getActivity(), R.layout.app_list_item,
					R.id.name, apps);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
							// The event label is the app name, and position indexes the same list
							// the adapter displays.
							VTApplication.getGaTracker()
							.send(MapBuilder.createEvent(VTApplication.CATEGORY_VTAPPS,
							VTApplication.ACTION_USER_DID_SELECT_APP,
							apps.get(position).name, null).build());
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(apps.get(position).getStoreLink())));
				}
			});
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		bitmapCache = BitmapCache.getCache(((FragmentActivity)activity).getSupportFragmentManager());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	private ArrayList<AppMeta> loadJSONData() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("https://api.appcatalog.example/apps?store=google");
		httpget.addHeader("accept","application/json");
		ArrayList<AppMeta> apps = null;
		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if(entity!= null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
				StringBuilder sb = new StringBuilder();
				String line;
				while((line = br.readLine()) != null) {
					sb.append(line);
				}
				JSONArray json = new JSONArray(sb.toString());
				apps = new ArrayList<AppMeta>(json.length());
				br.close();
				int len = json.length();
		        for(int i=0;i<len;i++) {
		        	
		        	try {
		        		AppMeta app =  AppMeta.create(json.getJSONObject(i));
		        		if(!app.appid.equals(packageName))
		        			apps.add(app);
		        		}
		        	catch(JSONException ex) {
		        		
		        	}
		        }
		        Collections.sort(apps, new Comparator<AppMeta>(){
					@Override
					public int compare(AppMeta lhs, AppMeta rhs) {
				        return lhs.priority > rhs.priority ? 1 : (lhs.priority == rhs.priority ? 0 : -1);
					}
					
		           });

			}
		} catch (Exception ex) {
		}
		return apps;
	}
	
	
	@SuppressWarnings("unused")
	private static class AppMeta {
		final String appid;
		final String description;
		final int id;
		final String name;
		final boolean featured;
		final String imageKey;
		final String iconKey;
		final int priority;
		final String store;
		final String storeLink;
		
		AppMeta(String appid, String description, int id,
				String name, boolean featured,
				String image, String icon,
				int priority,String store,
				String storeLink) {
			this.appid = appid;
			this.description = description;
			this.id = id;
			this.name = name;
			this.featured=featured;
			this.imageKey=image;
			this.iconKey=icon;
			this.priority = priority;
			this.store=store;
			this.storeLink= storeLink;
		}
		
		public static AppMeta create(JSONObject json) throws JSONException {
			String appid = json.getString("appid");
			String description = json.getString("description");
			int id= json.getInt("id");
			String name= json.getString("name");
			// Only the first element of store_listings is used; an empty array throws
			// JSONException, so the caller skips that entry.
			JSONObject sl = json.getJSONArray("store_listings").getJSONObject(0);
			boolean featured = sl.getBoolean("featured");
			String imageKey = sl.getString("image");
			String iconKey = sl.getString("icon");
			int priority = sl.getInt("priority");
			String store = sl.getString("store");
			String storeLink = sl.getString("store_link").replace("http://play.google.com/store/apps", "market:/").replace("http://www.amazon.com/gp/mas/dl", "amzn://apps");
			return new AppMeta(appid, description, id, name, featured, imageKey, iconKey, priority, store, storeLink);
		}

		public String getAppid() {
			return appid;
		}

		public String getDescription() {
			return description;
		}

		public int getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}

		public boolean isFeatured() {
			return featured;
		}

		public String getImageKey() {
			return imageKey;
		}

		public String getIconKey() {
			return iconKey;
		}

		public int getPriority() {
			return priority;
		}

		public String getStore() {
			return store;
		}

		public String getStoreLink() {
			return storeLink;
		}
		
		
	}
	
	
	private class AppAdapter extends ArrayAdapter<AppMeta> {
		
		private int resourceId;
		private ArrayList<AppMeta> apps;
		private Context context;
		
		
		public AppAdapter(Context context, int resource,int textViewResourceId,ArrayList<AppMeta> objects) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
			this.resourceId = resource;
			this.apps=objects;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled cell is reused, and its icon and name are always bound again below.
			if (v == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		
				v = inflater.inflate(resourceId, parent, false);
			}
			
			AppMeta app = apps.get(position);
			NetworkImageView imgv = (NetworkImageView) v.findViewById(R.id.icon);
			// The icon URL is requested at 160 by 160 through the helper. NetworkImageView loads
			// it through the shared imageLoader, so bitmaps already in the cache are reused.
			imgv.setImageUrl(VTAPIHelper.getThumbnailForResource(app.getIconKey(), metrics, 160, 160), imageLoader);

			TextView nameView = (TextView) v.findViewById(R.id.name);
			nameView.setText(app.getName());
			
			return v;
		}
		
		
	}
	

}
