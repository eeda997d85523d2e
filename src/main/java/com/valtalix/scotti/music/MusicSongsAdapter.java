/*
 * Shows song rows read by position from the shared DataListProvider held by the application
 * object, not from a local list. The constructor empties the provider's music data for this source
 * type and starts the count at 0. appendList inserts songs into the provider and grows the count.
 * ClearData marks the count unknown and clears the query, so the next getCount reloads the total
 * from the provider. getView fetches each song through the query object and falls back to the
 * unknown-audio text when data is missing.
 */
package com.valtalix.scotti.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.provider.ProviderQueryData;

import java.util.ArrayList;

public class MusicSongsAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Selects which of the provider's music data sets this adapter reads, clears and inserts into.
     */
    private int mSourceType;
    private LayoutInflater mInflater;
    private int mTotalDataSize = 0;
    private DataListProvider mDataListProvider = null;
    private ProviderQueryData<MusicItem> mMusicQuery = null;
    
    public boolean isUpload = false;

    public MusicSongsAdapter(Context mContext, ProviderQueryData<MusicItem> QueryData, int SourceType) {
        super();
        this.mContext = mContext;
        mSourceType = SourceType;
        mInflater = LayoutInflater.from(mContext);
        // The application context must be a GlobalVariable, otherwise the cast throws
        // ClassCastException.
        mDataListProvider = ((GlobalVariable)mContext.getApplicationContext()).mDataProvider;
        mMusicQuery = QueryData;
        // Any music data of this source type already in the shared provider is removed when an
        // adapter is built.
        mDataListProvider.CleanAllMusicData(mSourceType);
        mTotalDataSize=0;
    }

    public void ClearData() {
      // A negative size makes getCount() reload the total from the provider
      mTotalDataSize=-1;
      // Locks on the query object while clearing it.
      synchronized(mMusicQuery)
        {
          mMusicQuery.Clear();
        }
    }
    public void appendList(ArrayList<MusicItem> list) {
        // The total grows by what InsertMusicFromArray returns. For example, appends returning 50
        // and 20 give 70. After ClearData the count is read first, so the -1 is not added to.
        mTotalDataSize=getCount()+mDataListProvider.InsertMusicFromArray(mSourceType, list);
    }

    @Override
    public int getCount() {
      if(mTotalDataSize < 0)
        mTotalDataSize = mDataListProvider.GetMusicTotalCount(mSourceType);
      return mTotalDataSize;
    }

    @Override
    public Object getItem(int position) {
        // Songs are reachable only through the provider, so no item object is returned.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.music_song_list_row, null);

            holder.chkItem = (ImageView) convertView.findViewById(R.id.chkItem);
            holder.title = (TextView) convertView.findViewById(R.id.list_row_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.list_row_subtitle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        if(holder == null)
          return null;
        // Looks up the song at this position through the query and source type; null means the
        // provider has nothing there.
        final MusicItem selectItem = mDataListProvider.GetMusicData(mMusicQuery, mSourceType, position);
        if(selectItem == null)
          {
            // Placeholder row: hidden unchecked checkbox and unknown text for both lines.
            holder.chkItem.setVisibility(View.GONE);
            holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
            holder.title.setText(mContext.getString(R.string.audio_unknown));
            holder.subtitle.setText(mContext.getString(R.string.audio_unknown));
            return convertView;
          }
        // Any exception while filling, such as a null title or artist, leaves both texts as
        // unknown; checkbox settings made before it stay.
        try {
          if (isUpload) {
            holder.chkItem.setVisibility(View.VISIBLE);
        } else {
            holder.chkItem.setVisibility(View.GONE);
        }

          // Unlike the album adapters, null or "0" is unchecked and every other value counts as
          // checked.
          if (selectItem.getCheck() == null || selectItem.getCheck().equals("0")) {
            holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
        } else {
            holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
        }

          if (selectItem.getTitle().equals("")) {
            holder.title.setText(mContext.getString(R.string.audio_unknown));
        } else {
            holder.title.setText(selectItem.getTitle());
        }

          if (selectItem.getArtist().equals("")) {
            holder.subtitle.setText(mContext.getString(R.string.audio_unknown));
        } else {
            holder.subtitle.setText(selectItem.getArtist());
        }
        }catch(Exception e)
        {
          holder.title.setText(mContext.getString(R.string.audio_unknown));
          holder.subtitle.setText(mContext.getString(R.string.audio_unknown));
          
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView chkItem;
        TextView title;
        TextView subtitle;
    }
}
