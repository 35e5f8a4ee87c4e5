/*
 * Shows the messages that the message manager reports as not deleted, in a swipe list filtered by
 * the search field. Swiping a row once marks it archived, which shows a "Deleted" row with an undo
 * button. Swiping an archived row again, scrolling to a new top item, or going back deletes
 * archived messages through the manager and drops them from the list. The adapter, the filter and
 * the listeners share the fields messages and filteredMessages. The list is reloaded on resume
 * when the static flag is set, and whenever a new-message broadcast arrives.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.droidparts.widget.ClearableEditText;

@EActivity(R.layout.messages_activity)
public class MessagesActivity extends BaseActivity {

	/**
	 * Static, so it is shared by every instance; other code sets it through setShouldRefreshList,
	 * and onResume reads it and resets it.
	 */
	private static boolean shouldRefreshList = false;
	
	@ViewById
	SwipeListView list;
	@ViewById
	ClearableEditText searchField;
	
	/**
	 * Right after a reload, filteredMessages and messages are the same list object, so removing
	 * from one removes from the other until the filter publishes a new list.
	 */
	private ArrayList<Message> messages;
	private ArrayList<Message> filteredMessages;
	private MessageListAdapter adapter;

	private SearchTextWatcher textWatcher;
	private OnMessageClickListener onMessageClickListener;
	private UndoClickListener undoClickListener;
	private ListScrollListener listScrollListener;
	/**
	 * Set when a swipe archives a row and cleared once the scroll listener has deleted the
	 * archived rows.
	 */
	private boolean someItemsArchived = false;
	
	@Click(R.id.btnBack)
	protected void btnBackOnClick() {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// The archived rows are deleted after super.onBackPressed has run.
		super.onBackPressed();
		// delete all items marked as archived so they don't show up as marked for deletion.
		deleteAllArchivedItems();
	}
	
	/**
	 * Runs after view injection. Every step is null-guarded, so calling it again creates no second
	 * adapter or listener. It ends by re-running the filter with the current search text so the
	 * rows match the field.
	 */
	@AfterViews
	public void populateList() {
		
		if(messages == null) {
			messages = messageManager.getNotDeletedMessages();
			filteredMessages = messages;
			
		}
		if(onMessageClickListener == null) {
			onMessageClickListener = new OnMessageClickListener();
		}
		if(undoClickListener == null) {
			undoClickListener = new UndoClickListener();
		}
		if(listScrollListener == null) {
			listScrollListener = new ListScrollListener();
		}
		if(adapter == null) {
			
			// The adapter is given no items, because it overrides getCount and getItem to read
			// filteredMessages directly.
			adapter = new MessageListAdapter(this, R.layout.message_item);
			list.setTextFilterEnabled(true);
			list.setAdapter(adapter);
			list.setOnItemClickListener(onMessageClickListener);
			list.setSwipeListViewListener(new MessageListViewListener());
			list.setOnScrollListener(listScrollListener);

		}
		
		if(textWatcher == null) {
			textWatcher = new SearchTextWatcher();
			searchField.addTextChangedListener(textWatcher);
		}

		// Filtering runs asynchronously, and publishResults later replaces filteredMessages.
		adapter.getFilter().filter(searchField.getText());
		
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		
		// Resets the flag before reloading, so one request causes one reload; filteredMessages
		// again points at the full list.
		if(shouldRefreshList) {
			shouldRefreshList = false;
			messages = messageManager.getNotDeletedMessages();
			filteredMessages = messages;
		}
		adapter.notifyDataSetChanged();
		notifyManager.removeNewMessageNotification(this);
	}
	
    /**
     * Uses an explicit iterator so that rows can be removed while looping, which a for-each loop
     * would reject. Each archived message loses its flag, is marked deleted by id in the manager
     * and is removed from the list. The adapter is not notified here.
     */
    private void deleteAllArchivedItems() {
		for(Iterator<Message> iter = filteredMessages.iterator(); iter.hasNext();) {
			Message msg = iter.next();
			if(msg.isArchived()) {
				msg.setIsArchived(false);
				messageManager.setMessageDeleted(msg.getId());
				iter.remove();
			}
		}
	}
    
	@Override
	public void onIntentReceived(Context context, Intent intent) {
		// Only the new-message action is handled: reload, redraw, then clear the notification
		// after a delay.
		if("com.dalbedor.frontline.ACTION_NEW_MESSAGE".equals(intent.getAction())) {
			messages = messageManager.getNotDeletedMessages();
			filteredMessages = messages;
			adapter.notifyDataSetChanged();
			removeNOtificationWithDelay();
		}
		
	}
	
	/**
	 * Runs on the UI thread 300 ms after the call.
	 */
	@UiThread(delay = 300)
	protected void removeNOtificationWithDelay() {
		notifyManager.removeNewMessageNotification(this);
	}
	
	public static final void setShouldRefreshList(boolean shouldRefresh) {
		shouldRefreshList = shouldRefresh;
	}
	
    private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// no action.
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// no action.
			
		}

		@Override
		public void onTextChanged(CharSequence cs, int start, int before,
				int count) {
			// Every keystroke re-runs the filter on the full message list.
			adapter.getFilter().filter(cs);
			
		}
		
	}
	
    private class OnMessageClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The row's tag is the Message stored by getView.
			Message message = (Message)v.getTag();
			Intent intent = MessageActivity_.intent(MessagesActivity.this).get();
			// The current message is set before the activity starts so that the opened screen can
			// read it.
			messageManager.setCurrentMessage(message);
			startActivity(intent);
		}
		
	}

    private class MessageListAdapter extends ArrayAdapter<Message> implements Filterable
	{
		private Context context;
		private int resource;
		private Filter filter;
		
		public MessageListAdapter(Context context, int resource) { 
			super(context, resource); 
			this.context = context;
			this.resource = resource;

		}

		@Override
		public int getCount() {
            // Reports 0 rows while the list has not been loaded.
            return filteredMessages != null ? filteredMessages.size() : 0;
		}

		@Override
		public Message getItem(int position) {
			return filteredMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same id, 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycles convertView. Each branch below sets the text, the text colour and the
			// background, so a reused row does not keep the previous row's look.
			View v = convertView;
			if (v == null) {
				LayoutInflater li = LayoutInflater.from(context);
				v = li.inflate(resource, parent, false);
			}
			
			Message message = getItem(position);
			TextView name = (TextView)v.findViewById(R.id.nameField);
			if(message.isArchived()) {
				name.setText(R.string.Deleted);
				name.setTextColor(getResources().getColor(android.R.color.white));
				v.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
			} else if(message.isRead()){
				name.setText(getString(R.string.read_message));
				name.setTextColor(getResources().getColor(android.R.color.darker_gray));
				name.setTypeface(null, Typeface.NORMAL);
				v.setBackgroundColor(getResources().getColor(android.R.color.black));
			}else{
				name.setText(getString(R.string.unread_message));
				name.setTextColor(getResources().getColor(android.R.color.white));
				name.setTypeface(null, Typeface.BOLD);
				v.setBackgroundColor(getResources().getColor(android.R.color.black));
			}
			
			// The undo button is visible only on archived rows; its tag carries the message for
			// UndoClickListener.
			Button btnUndo = (Button)v.findViewById(R.id.btnUndo);
			if(message.isArchived()) { 
				btnUndo.setVisibility(View.VISIBLE);
				
			} else {
				btnUndo.setVisibility(View.GONE);
			}
			btnUndo.setTag(message);
			btnUndo.setOnClickListener(undoClickListener);
			
			v.setTag(message);
			
			return v;
		}

        @Override
        public Filter getFilter(){
            if (filter == null){
            	filter = new MessageFilter();
    	    }
    	    return filter;
        }
        
        private class MessageFilter extends Filter {

        	@Override
        	protected FilterResults performFiltering(CharSequence charSequence) {
    
    			// Matching is case-insensitive and ignores surrounding spaces, so "  Fire "
    			// becomes "fire" and matches a title "Fire alarm". An empty or blank input matches
    			// every message, because contains("") is true.
    			String filterString = charSequence.toString().toLowerCase(Locale.getDefault());
    			String trueFilter = filterString.trim();
    			
    			FilterResults results = new FilterResults();
				ArrayList<Message> filteredArray = new ArrayList<Message>();
				for(Message message : messages) {
					// A message counts if its title or body contains the text. Messages flagged
					// deleted by a second swipe stay out even while still in messages.
					if((message.getTitle().toLowerCase(Locale.getDefault()).contains(trueFilter) ||
					  message.getMessage().toLowerCase(Locale.getDefault()).contains(trueFilter)) && !message.isDeleted()) {
						filteredArray.add(message);
				    }
								
				}
				
				results.count = filteredArray.size();
				results.values = filteredArray;
		    	    
    			return results;
    		}
    		
    		@SuppressWarnings("unchecked")
			@Override
    		protected void publishResults(CharSequence filterString, FilterResults results) {
    			// After this, filteredMessages is a new list, no longer the same object as
    			// messages.
    			filteredMessages = (ArrayList<Message>)results.values;
    			notifyDataSetChanged();
    		}
  
        }
		
	}

    private class UndoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Archiving has not been saved to the manager yet, so undo only clears the flag and
			// redraws.
			Message message = (Message)v.getTag();
			message.setIsArchived(false);
			adapter.notifyDataSetChanged();
		}
		
	}

    private class MessageListViewListener implements SwipeListViewListener {

		@Override
		public void onOpened(int position, boolean toRight) {
			// no action.
			
		}

		@Override
		public void onClosed(int position, boolean fromRight) {
			// no action.
			
		}

		@Override
		public void onListChanged() {
			// no action.
			
		}

		@Override
		public void onMove(int position, float x) {
			// no action.
			
		}

		@Override
		public void onStartOpen(int position, int action, boolean right) {
			// no action.
			
		}

		@Override
		public void onStartClose(int position, boolean right) {
			// no action.
			
		}

		@Override
		public void onClickFrontView(int position) {
			// no action.
			
		}

		@Override
		public void onClickBackView(int position) {
			// no action.
			
		}

		/**
		 * Only the first dismissed position is used, and it is bounds-checked against the shown
		 * list. On a plain row the swipe archives it. On a row already archived it deletes the
		 * message at once: it clears the flag, marks the message deleted locally and in the
		 * manager, and removes it from the shown list.
		 */
		@Override
		public void onDismiss(int[] reverseSortedPositions) {
			if(reverseSortedPositions.length > 0) {
				int position = reverseSortedPositions[0];
				if((position >= 0) && (position < filteredMessages.size())) {
					Message message = filteredMessages.get(position);
					if(!message.isArchived()) {
						filteredMessages.get(position).setIsArchived(true);
						someItemsArchived = true;
					} else {
						message.setIsArchived(false);
						message.setIsDeleted();
						messageManager.setMessageDeleted(message.getId());
						filteredMessages.remove(message);
					}
					adapter.notifyDataSetChanged();
				}
			}
			
		}

		@Override
		public int onChangeSwipeMode(int position) {
			return -1;
		}

		@Override
		public void onChoiceChanged(int position, boolean selected) {
			// no action.
			
		}

		@Override
		public void onChoiceStarted() {
			// no action.
			
		}

		@Override
		public void onChoiceEnded() {
			// no action.
			
		}

		@Override
		public void onFirstListItem() {
			// no action.
			
		}

		@Override
		public void onLastListItem() {
			// no action.
			
		}
		
	}

    private class ListScrollListener implements AbsListView.OnScrollListener {

    	/**
    	 * The first visible position seen on the last scroll callback.
    	 */
    	private int lastTopItem = 0;
    	
		@Override
		public void onScroll(AbsListView view, int topItem, int visibleItemCount,
				int totalItemCount) {
			
			// onScroll also fires when the top item has not changed; those calls are ignored, so
			// deletion happens only when the first visible row changes.
			if(topItem != lastTopItem) {
				lastTopItem = topItem;
			} else {
				return;
			}
			
			if(someItemsArchived) {				
				// Same deletion pass as deleteAllArchivedItems, followed by clearing the flag and
				// redrawing.
				for(Iterator<Message> iter = filteredMessages.iterator(); iter.hasNext();) {
					Message msg = iter.next();
					if(msg.isArchived()) {
						msg.setIsArchived(false);
						messageManager.setMessageDeleted(msg.getId());
						iter.remove();
					}
				}
				someItemsArchived = false;
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// no action.
			
		}
    	
    }

	
}
