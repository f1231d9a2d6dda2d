package net.ixvibex.mango.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.ixvibex.mango.LibraryChapter;
import net.ixvibex.mango.Mango;
import net.ixvibex.mango.MangoActivity;
import net.ixvibex.mango.MangoLibraryIO;
import net.ixvibex.mango.QueueItem;
import net.ixvibex.mango.R;
import net.ixvibex.mango.services.DownloaderService;

public class DownloaderActivity extends MangoActivity {
	private ListView mQueueListUi;
	private Button mPauseButton;
	private Button mCancelAllButton;
	private DownloaderService mService;
	private Button mViewReportButton;
	private Button mLibraryButton;
	private TextView mTextView;
	private QueueItem mQueueArray[];
	private boolean mBound = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setTitle("Download Manager");
	    
	    //going really hacky here
	    //if we get sent the intent bundle, that's our cue to start up and then die
	    if(getIntent().getExtras() != null) {
		    //start the service directly, as if we came from a notification
	    	startService(new Intent(this, DownloaderService.class));
	    	finish();
	    }
	    else {
		    inflateLayoutManager(this, R.layout.queuescreen);
		    super.setJpBackground(R.drawable.jp_bg_downloader);
		    
		    mQueueListUi = (ListView) findViewById(R.id.queueScreenList);
		    mPauseButton = (Button) findViewById(R.id.queueScreenPause);
		    mPauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A forced pause is driven by the service, so the button only explains it and
					// leaves both pause flags alone.
					if(mService.getForcePause())
						Mango.alert("Mango has paused the download because there is no mobile data connectivity, or because you are on a phone call.\n\nThe download will automatically resume once Mango can connect again.", DownloaderActivity.this);
					else {
						// The label names the action of the next tap. It is chosen from the state
						// before the toggle below flips it.
						if(mService.getPause())
					        mPauseButton.setText("Pause");
					    else
					    	mPauseButton.setText("Resume");
						    
						mService.setPause(!mService.getPause());
					}
				}
			});
		    mCancelAllButton = (Button) findViewById(R.id.queueScreenCancel);
		    mCancelAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog alert = new AlertDialog.Builder(DownloaderActivity.this).create();
					alert.setTitle("Are you sure?");
					alert.setMessage("This will immediately stop the current download and drop the queue.");
					alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes, cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mService.cancelAll();
						}
					});
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No, never mind", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					alert.show();
				}
			});
		    // A tapped row opens a dialog for its item, which passes the item's queue index on to the service.
		    mQueueListUi.setOnItemClickListener(new clickListener());
		    mTextView = (TextView) findViewById(R.id.queueScreenText);
		    mTextView.setVisibility(View.GONE);
		    mViewReportButton = (Button) findViewById(R.id.queueScreenReport);
		    mViewReportButton.setVisibility(View.GONE);
		    mViewReportButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Mango.alert(MangoLibraryIO.readReportData(), "Download Report", DownloaderActivity.this);
				}
			});
		    mLibraryButton = (Button) findViewById(R.id.queueScreenLibrary);
		    mLibraryButton.setVisibility(View.GONE);
		    mLibraryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myIntent = new Intent();
				    myIntent.setClassName("net.ixvibex.mango","net.ixvibex.mango.activities.LibraryBrowserActivity");
				    startActivity(myIntent);				
				}
			});
		    
		    super.logEvent("View Download Queue", null);
	    }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent.getExtras() != null) {
		    //start the service directly, as if we came from a notification
	    	startService(new Intent(this, DownloaderService.class));
	    	finish();
	    }
		else
			super.onNewIntent(intent);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Bind to the service
	    Intent intent = new Intent(this, DownloaderService.class);
	    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // Unbind from the service
	    if (mBound) {
	    	// Callbacks are cleared before unbinding so the service stops posting updates into the
	    	// views of a stopped screen.
	    	mService.clearCallbacks();
	        unbindService(mConnection);
	        mBound = false;
	    }
	}
	
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to DownloaderService, cast the IBinder and get the DownloaderService instance
			DownloaderService.DownloaderBinder binder = (DownloaderService.DownloaderBinder) service;
			// mService and mBound must be set before initializeQueue, because getQueue returns an
			// empty list while mBound is false.
			mService = binder.getService();
			mBound = true;
			// The rows are built before the callbacks are attached, so the first update always
			// finds an adapter in place.
			initializeQueue();
			//set callbacks for the queue
			mService.setPageCompletedCallback(mPageCompletedRunnable);
			mService.setChapterCompletedCallback(mChapterCompletedRunnable);
			mService.setMiscellaneousCallback(mMiscellaneousRunnable);
		}
		
		public void onServiceDisconnected(ComponentName name) {
			// mService is kept. With mBound false, onStop skips clearCallbacks and unbindService.
			mBound = false;
		}
	};
	
	private void initializeQueue() {
		if(mService.getPause())
	        mPauseButton.setText("Resume");
	    else
	    	mPauseButton.setText("Pause");
		// The adapter is backed by this snapshot, so the rows stay fixed until the next
		// initializeQueue. The service keeps each item's status current. It is copied under the
		// queue's lock, so a chapter leaving meanwhile can't leave an empty slot in it.
		synchronized (getQueue()) {
			mQueueArray = new QueueItem[getQueue().size()];
			getQueue().toArray(mQueueArray);
		}
        mQueueListUi.setAdapter(new QueueListAdapter(this));
        // With an empty queue, pause and cancel have nothing to act on, so the report and library
        // buttons take their place.
        if(mQueueArray.length == 0) {
        	//disable the controls
        	mCancelAllButton.setVisibility(View.GONE);
        	mPauseButton.setVisibility(View.GONE);
        	mViewReportButton.setVisibility(View.VISIBLE);
        	mLibraryButton.setVisibility(View.VISIBLE);
        	mTextView.setVisibility(View.VISIBLE);
        	mTextView.setText("Download queue is empty.  To read your downloaded chapters, select My Library from the main menu.");
        }
        else {
        	//enable controls
        	mCancelAllButton.setVisibility(View.VISIBLE);
        	mPauseButton.setVisibility(View.VISIBLE);
        	mViewReportButton.setVisibility(View.GONE);
        	mLibraryButton.setVisibility(View.GONE);
        	mTextView.setVisibility(View.GONE);
        	// In this branch the text is set but stays hidden.
        	mTextView.setText("The Mango Downloader is running. You may leave this screen; your downloads will continue.");
        }
	}
	/*
	 * Grab the queue
	 */
	private ArrayList<QueueItem> getQueue() {
		if (!mBound) {
			// This toast appears on every call made while unbound.
			Toast.makeText(this, "Could not connect to service.", Toast.LENGTH_SHORT).show();
			return new ArrayList<QueueItem>();
		}
		return mService.getQueue();
	}
	
	//callbacks from the actual Downloader
	final private Runnable mPageCompletedRunnable = new Runnable() {
        public void run() {
            // The service may call these from any thread. Posting to the list view moves the UI
            // work onto the main thread.
            mQueueListUi.post(new Runnable() {
                public void run() {
                    pageCompleted();
                }
            });
        }
    };
    final private Runnable mChapterCompletedRunnable = new Runnable() {
        public void run() {
            mQueueListUi.post(new Runnable() {
                public void run() {
                    chapterCompleted();
                }
            });
        }
    };
    final private Runnable mMiscellaneousRunnable = new Runnable() {
        public void run() {
            mQueueListUi.post(new Runnable() {
                public void run() {
                    miscellaneousUpdate();
                }
            });
        }
    };
    /**
     * A page changes only the progress and status of rows already shown, so a redraw is enough.
     */
    private void pageCompleted() {
        //refresh the list
        ((BaseAdapter)mQueueListUi.getAdapter()).notifyDataSetChanged();
    }
    /**
     * A finished chapter leaves the queue, which changes the row count, so the snapshot and
     * adapter are rebuilt.
     */
    private void chapterCompleted() {
    	//the queue has changed, rebuild it
    	initializeQueue();
    }
    private void miscellaneousUpdate() {
    	((BaseAdapter)mQueueListUi.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * The item is the row's, taken when the dialog opens. Each button then looks up where that item
     * sits in the queue when it is tapped; once it has left the queue, the list is only rebuilt.
     */
    private void itemClicked(final int row) {
		final QueueItem item = mQueueArray[row];
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(item.chapterObj.manga.title + " " + item.chapterObj.chapter.id);
		alert.setMessage("What do you want to do with this queued item?");
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "Remove", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int position = getQueue().indexOf(item);
				if(position != -1)
					mService.removeFromQueue(position);
				initializeQueue();
			}
		});
		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Move Up", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Moving up is refused when the item ahead is in progress, which getStatusString
				// shows as the active download.
				int position = getQueue().indexOf(item);
				if(position == -1)
					initializeQueue();
				else if(position == 0)
					Mango.alert("This is already the first item in the queue!", DownloaderActivity.this);
				else if(getQueue().get(position-1).statusCode == DownloaderService.STATUS_INPROGRESS)
					Mango.alert("This item can't be moved because the one before it has already started downloading!", DownloaderActivity.this);
				else {
					mService.moveUp(position);
					initializeQueue();
				}
			}
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Move Down", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Size is read again here because the queue may have shrunk while the dialog was
				// open.
				int position = getQueue().indexOf(item);
				if(position == -1)
					initializeQueue();
				else if(position == (getQueue().size() - 1))
					Mango.alert("This is already the last item in the queue!", DownloaderActivity.this);
				else if(getQueue().get(position).statusCode == DownloaderService.STATUS_INPROGRESS)
					Mango.alert("This item can't be moved it has already started downloading!", DownloaderActivity.this);
				else {
					mService.moveDown(position);
					initializeQueue();
				}
			}
		});
		alert.show();
    }
	/*
	 * Turns a queue status code into a readable status line
	 */
	private String getStatusString(int code) {
		String status = "unknown";
		// A code other than the service's three statuses reads "unknown".
		if(code == DownloaderService.STATUS_INPROGRESS) {
			//service is paused, nothing more to say
			if(mService.getPause())
				status = mService.getForcePause() ? "paused (no signal)" : "paused";
			//not paused: it's trying to download it
			else
				status = mService.getStatus();
		}
		else if(code == DownloaderService.STATUS_COOLDOWN) {
			if(mService.getPause())
				status = mService.getForcePause() ? "paused (no signal)" : "paused";
			//not paused, so it's waiting out the cooldown
			else {
				// The stored value is an absolute time in milliseconds. For example, a cooldown
				// ending 45,500 ms from now shows "45 seconds", because integer division
				// truncates.
				long cooldown = Mango.getSharedPreferences().getLong("downloaderCooldown", 0);
				status = "waiting for cooldown (" + ((cooldown - System.currentTimeMillis())/1000) + " seconds)"; 
			}
		}
		else if(code == DownloaderService.STATUS_QUEUED)
			status = "queued";
		return status;
	}
	class QueueListAdapter extends ArrayAdapter<QueueItem> {
		LayoutInflater mInflater = null;
		
	    public QueueListAdapter(Activity context) {
	        // The snapshot array is handed to ArrayAdapter here, so its length sets the number of
	        // rows.
	        super(context, R.layout.queuelistrow, mQueueArray);
	        mInflater = context.getLayoutInflater();
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;

	        // First, lets see if we can recycle something.
	        if(convertView == null) {
	            //inflate a new view and setup the view holder for future use
	            convertView = mInflater.inflate(R.layout.queuelistrow, null);
	            holder = new ViewHolder();
	            holder.title = (TextView) convertView.findViewById(R.id.queueItemText);
	            holder.status = (TextView) convertView.findViewById(R.id.queueItemStatus);
	            holder.progress = (ProgressBar) convertView.findViewById(R.id.queueItemProgress);
	            convertView.setTag(holder);
	        }
	        else {
	    		// view already defined, retrieve view holder
	            holder = (ViewHolder) convertView.getTag();
	        }
            // Against an empty live queue, the row is returned without filling it in.
            if(getQueue().size() == 0)
            	return convertView;
	        LibraryChapter data = getItem(position).chapterObj;
	        // Setup
	        holder.title.setText(data.manga.title + " " + data.chapter.id);
	        holder.status.setText(getStatusString(getItem(position).statusCode));
	        //specifics depending on the code
	        if(getItem(position).statusCode == DownloaderService.STATUS_INPROGRESS) {
	        	holder.progress.setVisibility(View.VISIBLE);
	        	// The bar uses the service's page counts, which only ever describe the in-progress
	        	// chapter.
	        	holder.progress.setMax(mService.getChapterLength());
	        	holder.progress.setProgress(mService.getCompletedPages()); 
	        }
	        else
	        	holder.progress.setVisibility(View.INVISIBLE);
	        return convertView;
	    }
	}
	private class ViewHolder {
		TextView title;
	    TextView status;
	    ProgressBar progress;
	}
	private class clickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
			itemClicked(position);
		}

	}
}
