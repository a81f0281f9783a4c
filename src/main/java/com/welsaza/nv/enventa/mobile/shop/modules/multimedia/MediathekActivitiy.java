/*
 * Shows the multimedia library as a grid of thumbnails and opens a pressed item in an external
 * viewer. On creation it sends one resources request through the inherited execute. A successful
 * response hands its item array to a new MediathekAdapter, whose column count is measured against
 * the display width; an error shows a dialog built from the cause and failed requests. The adapter
 * calls back onItemPressed, which builds a VIEW intent and swaps in a content uri when a copy of
 * the file is already in the public downloads folder.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.multimedia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.multimedia.model.GetMultimediaItemsRequest;
import com.welsaza.nv.enventa.mobile.shop.modules.multimedia.model.MultimediaItem;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.io.File;

public class MediathekActivitiy extends AbstractNavigationActivity implements MediathekAdapter.OnItemPressedListener {
	@SuppressWarnings("unused")
	private static final String TAG = "Mediathek";
	
	private ListView mListView;
	private AsyncImageLoader mImageLoader;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNavigationItemId(R.id.nav_item_multimedia);
		setContentView(R.layout.mediathek);
		mListView = (ListView)findViewById(android.R.id.list);
		// Lets the clickable cells inside each row take focus and clicks instead of the row as a
		// whole.
		mListView.setItemsCanFocus(true);
		mImageLoader = getImageLoader();
		loadMultimediaItemsFromServer();
	}
	
	
	private void loadMultimediaItemsFromServer() {
		GetMultimediaItemsRequest command = new GetMultimediaItemsRequest();
		execute(new WebLoader(getRemoteDataLoader()) {
			@Override
			public void onResult(Response result) {
				onMultimediaItemsLoaded(result.multimediaItems);
			}

			@Override
			public void onError(Throwable t, RemoteDataLoader.Request... request) {
				BasicErrorHandler handler = new BasicErrorHandler(MediathekActivitiy.this);
				handler.setCause(t);
				handler.setRequests(request);
				handler.prepareDialogAndRetryAndFinish(this, MediathekActivitiy.this).show();
			}
		}, command);
	}
	
	
	private void onMultimediaItemsLoaded(MultimediaItem[] items) {
		MediathekAdapter adapter = new MediathekAdapter(items);
		adapter.setOnItemPressedListener(this);
		adapter.setImageLoader(mImageLoader);
		// Measured once per load from the full display width; e.g. if four cells first overflow
		// the display, the count is 3, and setColumnCount still forces at least 1.
		final int columnCount = adapter.calculateMaxColumnCount(this, Utils.getDisplayWidth(getWindowManager()));
		adapter.setColumnCount(columnCount);
		mListView.setAdapter(adapter);
	}

	
	@Override
	public void onItemPressed(MultimediaItem item) {
		// A null item, or a url that Uri.parse rejects, means nothing is opened.
		if (item == null) return;
		Uri uri = null;
		try {
			uri = Uri.parse(item.url);
		} catch (Throwable t) {
			return;
		}
		
		// Prefer an already downloaded copy of the file if present
		final String url = item.url;
		if (url != null) {
			final int idx = url.lastIndexOf('/');
			// idx > 0 skips urls with no slash or only a leading one; otherwise the name after the
			// last slash, e.g. manual.pdf from .../docs/manual.pdf, is looked up in the downloads
			// folder.
			if (idx > 0) {
				final File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				final String name = url.substring(idx + 1);
				final File file = new File(downloadsDir, name);
				if (file.exists()) {
					// A file uri may not leave the app; the viewer reads the file through the provider.
					uri = FileProvider.getUriForFile(getApplicationContext(), "com.example.shop.provider", file);
				}
			}
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// The type comes from the extension of the remote url even when the local copy is opened;
		// an unknown extension gives a null type.
		final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
		String mimeType = mime.getMimeTypeFromExtension(fileExtension);
		intent.setDataAndType(uri, mimeType);
		// Lets the chosen viewer read a content uri handed out by the provider.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The chooser asks the user for a viewer each time; a null title leaves the system
		// default.
		startActivity(Intent.createChooser(intent, null));
	}
}
