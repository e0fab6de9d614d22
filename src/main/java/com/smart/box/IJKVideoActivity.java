/*
 * Plays a channel's stream full screen in an IjkVideoView and lets the user change channel with
 * the remote or an overlay list. When ChannelRepository delivers the channel list, onCreate
 * chooses a channel: the one in the intent, else the last played one saved in preferences, else
 * the first one with streams. playChannel resolves that stream through StreamLinkResolver and
 * passes the playable URL to setVideoSource. The overlay shows all channels or one category at a
 * time, stepped by groupIndex. onError uses playStartTime, retryCount and the
 * goingNext/goingPrevious flags to decide whether to retry the same stream or move to another
 * channel.
 */
package com.smart.box;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.classic.ijkplayer.widget.IjkVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IJKVideoActivity extends AppCompatActivity implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener {


    /**
     * Keys under which start() puts its extras; onCreate reads its own keys ("isLive", "channel",
     * "stream") directly from the intent.
     */
    private static final String EXTRA_VIDEO_PATH = "videoPath";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_HEADERS = "headers";

    /**
     * Kept so setCurrentChannel can cancel the previous "Now Playing" toast before showing the
     * next one, so fast zapping shows only the latest name.
     */
    private Toast nowPlayingToast;
    /**
     * Categories loaded from the live or VOD cache; groupIndex points into this list, and -1
     * stands for the full channel list.
     */
    private List<Category> groups;
    private int groupIndex;
    /**
     * The channels the overlay shows. refreshList replaces it on every category change, and the
     * list's item click looks up channels here by position.
     */
    private List<Channel> channels;
    /**
     * Set on a D-pad DOWN received by the next button, so that only an UP that follows such a DOWN
     * clicks it; an UP arriving after focus has just moved onto the button does nothing.
     */
    private boolean nextKeyDown=false;
    /**
     * Same DOWN-then-UP guard as nextKeyDown, for the previous button and D-pad left.
     */
    private boolean prevKeyDown=false;

    private ImageButton nextButton;
    private ImageButton prevButton;
    private TextView titleText;
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private LinearLayout channelsOverlay;
    private ProgressDialog progressDialog;

    private   IjkVideoView videoView;


    private boolean inBackground;
    private ProgressBar loadingBar;
    /**
     * Read from the intent with a default of true; it selects the category cache and the "All
     * Channels" or "All VODs" title.
     */
    private boolean isLive;
    /**
     * The channel being played; its id is saved as lastChannelId and highlighted in the list, and
     * retries and onRestart reopen it.
     */
    private Channel currentChannel;
    /**
     * Set first in playChannel, so a retry or onRestart reopens the same stream even when that
     * call stopped at the network check.
     */
    private StreamInfo currentStream;

    private HashMap<String, String> headers;
    //开始播放开始时间
    private long playStartTime;
    /**
     * Direction of the last zap; an early error in onError keeps moving the same way, and when
     * neither flag is set it moves forward.
     */
    private boolean goingPrevious;
    private boolean goingNext;
    /**
     * Counts retries of the same stream in onError; onPrepared and setCurrentChannel reset it to
     * 0.
     */
    private int retryCount;
    private TextView downloadRateText;
    private TextView seekTimeText;
    private TextView currentTimeText;


    private SharedPreferences prefs;
    private AudioManager audioManager;
    private String pendingUrl;
    private String pendingTitle;
    /**
     * Runs progressUpdater; onStop, onRestart and the overlay methods remove and post it again.
     */
    private Handler uiHandler;

    /**
     * Launches the player with request code 1; the HashMap can travel as an extra because it is
     * Serializable.
     */
    public static void start(Activity context, String title, String videoPath, HashMap<String, String> headers) {
        Intent intent = new Intent(context, IJKVideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_PATH, videoPath);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_HEADERS, headers);
        context.startActivityForResult(intent,1);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijk_player);

        // Makes the hardware volume keys change the media stream volume while this screen is
        // shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //获取各种控件
        videoView = (IjkVideoView) findViewById(R.id.video_view);
        seekTimeText=(TextView)findViewById(R.id.seek_time_text);
        loadingBar = (ProgressBar)findViewById(R.id.probar);
        channelsOverlay =(LinearLayout) findViewById(R.id.channels_overlay);
        channelList=(ListView)findViewById(R.id.listview_channels);
        titleText=(TextView)findViewById(R.id.textview_1);
        nextButton=(ImageButton)findViewById(R.id.button_right);
        prevButton=(ImageButton)findViewById(R.id.button_left);
        downloadRateText = (TextView) findViewById(R.id.download_rate);
        currentTimeText=(TextView)findViewById(R.id.current_time_text);

        uiHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final Intent intent = getIntent();
        // Defaults to live when the caller says nothing.
        isLive = intent.getBooleanExtra("isLive", true);
        // Read before the asynchronous load and captured as a final for the callback.
        final int lastChannelId = prefs.getInt("lastChannelId", -1);
        ChannelRepository.loadChannels(this, false, new ChannelRepository.ChannelCallback() {
            @Override
            public void onChannelsReady(List<Channel> channels) {
                // With no list nothing is chosen or played, and the screen stays open without a
                // channel.
                if(channels==null) return;
                IJKVideoActivity.this.channels=channels;
                // A channel passed in by the caller wins over the saved one.
                Channel receivedChannel = (Channel) intent.getSerializableExtra("channel");
                if(receivedChannel==null) {
                    // Nothing can play when no channel has streams.
                    int firstWithStreams=withStreams(channels,0,1);
                    if(firstWithStreams==-1){
                        Toast.makeText(IJKVideoActivity.this, R.string.no_links_available, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    // Restores the last played channel only if it still exists and has streams;
                    // otherwise the first channel that has streams is used.
                    if (lastChannelId != -1) {
                        //find channel with channel number lastChannelId
                        int index = -1;
                        for (int i = 0; i < channels.size(); i++) {
                            // Both the id and at least one stream must match; a saved channel that
                            // lost its streams falls back to firstWithStreams.
                            if (channels.get(i).getId() == lastChannelId && channels.get(i).getStreams().size()>0) {
                                index = i;
                                break;
                            }
                        }
                        if (index == -1) index = firstWithStreams;
                        currentChannel = channels.get(index);
                    } else {
                        currentChannel = channels.get(firstWithStreams);
                    }
                }
                else{
                    currentChannel=receivedChannel;
                }

                // The player's prepare, error and key listeners are attached before the first
                // playChannel, so the first stream's callbacks are handled.
                setupPlayer();//Specific to the player
                // A channel handed in plays the stream chosen with it; otherwise its first stream.
                StreamInfo receivedStream = (StreamInfo) intent.getSerializableExtra("stream");
                playChannel(currentChannel,receivedStream!=null ? receivedStream : currentChannel.getStreams().get(0));
                if(isLive){
                    groups= ChannelRepository.loadCategories(IJKVideoActivity.this,"channelCache");
                }
                else{
                    groups= ChannelRepository.loadCategories(IJKVideoActivity.this,"vodCache");
                }
                // Without categories the overlay list is never built and channelAdapter stays
                // null, which playChannel checks before updating the highlight.
                if(groups==null) return ;

                // Starts on the full list; refreshList then fills the overlay and replaces
                // channels.
                groupIndex=-1;
                refreshList();
            }
        });
        //初始化前进后退按钮
        prevButton.setOnClickListener(new View.OnClickListener() {
            // Steps backwards through the categories and wraps through the full list; with 3
            // groups the order is -1, 2, 1, 0, -1.
            @Override
            public void onClick(View v) {
                //显示选中的list
                if(groupIndex==0){
                    //点击设置分类为所有列表
                    groupIndex=-1;
                }
                else if(groupIndex==-1){
                    groupIndex=groups.size()-1;
                }
                else{
                    groupIndex--;
                }
                refreshList();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping forward from the all-channels list goes to index 0; stepping past the
                // last group returns to -1.
                if(groupIndex==-1 && groups.size()>0){
                    //点击设置分类为所有列表
                    groupIndex=0;
                }
                else if(groupIndex==groups.size()-1){
                    groupIndex=-1;
                }
                else{
                    groupIndex++;
                }
                refreshList();

                //设置焦点
                if(channels==null || channels.size()==0){
                    nextButton.requestFocus();
                }
            }
        });


        //设置焦点问题
        prevButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consuming the DOWN also keeps D-pad left from moving focus away from the button;
                // the click fires on the matching UP.
                int action=event.getAction();
                int key=event.getKeyCode();
                if(action==KeyEvent.ACTION_DOWN && key==KeyEvent.KEYCODE_DPAD_LEFT){
                    prevKeyDown=true;
                    return true;
                }
                else if(prevKeyDown && action==KeyEvent.ACTION_UP && key==KeyEvent.KEYCODE_DPAD_LEFT){
                    prevKeyDown=false;
                    //模拟点击事件
                    prevButton.performClick();
                    return true;
                }
                else{
                    return false;
                }
            }});


        nextButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action=event.getAction();
                int key=event.getKeyCode();
                // Mirror of the previous button's listener, for D-pad right and the next button.
                if(action==KeyEvent.ACTION_DOWN && key==KeyEvent.KEYCODE_DPAD_RIGHT){
                    nextKeyDown=true;
                    return true;
                }
                else if(nextKeyDown && action==KeyEvent.ACTION_UP && key==KeyEvent.KEYCODE_DPAD_RIGHT){
                    nextKeyDown=false;
                    //模拟点击事件
                    nextButton.performClick();
                    return true;
                }
                else{
                    return false;
                }
            }});
    }


    /**
     * Records and highlights currentChannel's id rather than the channel argument, so callers set
     * currentChannel first, as setCurrentChannel does. The stream is then resolved asynchronously,
     * and playback starts only from the success callback.
     */
    private void playChannel(Channel channel,StreamInfo streamInfo){
        currentStream=streamInfo;
        // Without a network the call ends here: no dialog is shown and the saved id is not
        // updated.
        if(!NetworkUtils.isNetworkAvailable(this)){
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        // Saves the channel so the next launch can reopen it through lastChannelId.
        prefs.edit().putInt("lastChannelId", currentChannel.getId()).apply();
        if(channelAdapter!=null) {
            channelAdapter.setSelectedChannelId(currentChannel.getId());
            channelAdapter.notifyDataSetChanged();
        }
        Log.i("mytag","currentChannelId: "+currentChannel.getId());



        // Showing a dialog for an activity that is finishing can fail, so the call stops here.
        if (IJKVideoActivity.this.isFinishing()) return;
        // One dialog is created once and reused by every later call.
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("Please Wait");
        // The dialog cannot be dismissed by the user, so it stays up until the resolver calls
        // back.
        progressDialog.setCancelable(false);
        progressDialog.show();
        StreamLinkResolver streamLinkResolver=new StreamLinkResolver(this);
        streamLinkResolver.resolve(streamInfo, new StreamLinkResolver.ResultCallback() {
            @Override
            public void onSuccess(final StreamInfo resolvedStream, final String playableUrl) {
                // isDestroyed exists only from API 17, so older devices rely on the isFinishing
                // check alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (IJKVideoActivity.this.isDestroyed()) return;
                }
                if (IJKVideoActivity.this.isFinishing()) return;
                // If dismissing throws, the result is dropped and nothing plays.
                try {
                    progressDialog.dismiss();
                }catch (Exception ignored){
                    return;
                }
                // An empty URL counts as a failure, so nothing is handed to the player.
                if(playableUrl.isEmpty()){
                    Toast.makeText(IJKVideoActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passing null headers takes the plain branch of setVideoSource, which also shows
                // the loading bar.
                setVideoSource(Uri.parse(playableUrl),null);
            }

            @Override
            public void onError(final String errorMessage) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (IJKVideoActivity.this.isDestroyed()) return;
                }
                if (IJKVideoActivity.this.isFinishing()) return;
                try {
                    progressDialog.dismiss();
                }
                catch (Exception ignored){
                    return;
                }
                String msg="Error Fetching Data";
                // A non-empty reason is appended in parentheses, for example "Error Fetching Data
                // (timeout)".
                if(!errorMessage.isEmpty()){
                    msg+=" ("+errorMessage+")";
                }
                Toast.makeText(IJKVideoActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Shows the new channel's name, makes it current and resets retryCount, so retries are counted
     * per channel.
     */
    private void setCurrentChannel(Channel channel){
        if(nowPlayingToast!=null)
            nowPlayingToast.cancel();

        nowPlayingToast=Toast.makeText(this, "Now Playing: "+channel.getName(), Toast.LENGTH_SHORT);
        nowPlayingToast.show();
        currentChannel=channel;
        retryCount=0;

    }
    private void setVideoSource(Uri uri, String[] headers) {

        // Headers come as alternating key and value entries, joined into one "key: value\r\n"
        // string under the map key "headers". For example {"Referer","a","Accept","b"} gives
        // "Referer: a\r\nAccept: b\r\n". A null or odd-length array takes the plain branch, and
        // only that branch shows the loading bar. Exceptions from the view are printed and
        // swallowed.
        if (headers != null && headers.length % 2 == 0) {
            Map<String, String> retHeaders = new HashMap<>();
            String headersAsString = "";
            for (int i = 0; i < headers.length; ) {
                String key = headers[i++];
                String value = headers[i++];
                headersAsString += key + ": " + value + "\r\n";
            }
            retHeaders.put("headers", headersAsString);
            try {
                videoView.setVideoURI(uri, retHeaders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                loadingBar.setVisibility(View.VISIBLE);

                videoView.setVideoURI(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private void setupPlayer(){
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isInPlaybackState()) {
                    videoView.toggleMediaControlsVisiblity();
                }
            }
        });
        // Fires once a stream is ready to play: it marks the start time for onError's 30 s rule,
        // clears retries and starts playback.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                //开始播放
                playStartTime = System.currentTimeMillis();
                retryCount = 0;
                // Only wider-than-tall video forces landscape; other video leaves the orientation
                // as it is.
                if (iMediaPlayer.getVideoWidth() > iMediaPlayer.getVideoHeight())
                    IJKVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                loadingBar.setVisibility(View.GONE);
                downloadRateText.setVisibility(View.GONE);
                videoView.start();

            }
        });

        // Media keys are consumed on DOWN and take effect on UP. D-pad left and right and fast
        // forward and rewind are consumed and do nothing, so focus does not leave the video. Up
        // and down switch channel on DOWN, so a held key keeps switching as the key repeats. The
        // UP branches for play and for pause fall through to return false.
        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                Log.i("mytag","action: "+action+", key pressed: "+keyCode);
                //Confirm keys open the channel overlay
                if (action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    showOverlay();
                    return true;
                }
                //Play/pause key
                else if(action==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
                    return true;
                }
                else if (action == KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    if (!videoView.isPlaying()) {
                        videoView.start();
                    } else {
                        videoView.pause();
                    }
                    return true;
                }
                //Play key
                else  if(action==KeyEvent.ACTION_DOWN&& keyCode==KeyEvent.KEYCODE_MEDIA_PLAY){
                    return true;
                }
                else if (action == KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_MEDIA_PLAY) {
                    if (!videoView.isPlaying()) {
                        videoView.start();
                    }
                }
                //Pause key
                else if(action==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_MEDIA_PAUSE){
                    return true;

                }
                else if (action == KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                }
                //D-PAD RIGHT or fast forward key
                else if(action==KeyEvent.ACTION_DOWN && (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT|| keyCode==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)){
                    return  true;
                }
                else if (action == KeyEvent.ACTION_UP && (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT|| keyCode==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                    return true;
                }
                //D-PAD LEFT OR rewind key
                else if(action==KeyEvent.ACTION_DOWN && (keyCode==KeyEvent.KEYCODE_DPAD_LEFT|| keyCode==KeyEvent.KEYCODE_MEDIA_REWIND)){
                    return  true;
                }
                else if(action==KeyEvent.ACTION_UP && (keyCode==KeyEvent.KEYCODE_DPAD_LEFT|| keyCode==KeyEvent.KEYCODE_MEDIA_REWIND)){
                    return true;
                }

                else if(action==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DPAD_UP){
                    playNext();
                    return true;
                }
                else if(action==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DPAD_DOWN) {
                    playPrevious();
                    return true;
                }
                return false;
            }
        });


        // A tap or click on the video opens or closes the overlay.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOverlay();
            }
        });
        //增加焦点
        videoView.requestFocus();
        // The activity handles errors, completion and info events itself.
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnInfoListener(this);

    }


    /**
     * Moves to the next channel in the repository's full list, not the category shown in the
     * overlay. For channels [A with streams, B without, C with], going next from A skips B and
     * plays C, and going next from C wraps to A. A current id missing from the list also falls
     * back to the first channel with streams. It always plays the new channel's first stream.
     */
    private void playNext(){

        goingNext=true;
        goingPrevious=false;

        //select next channel
        int index=-1;
        List<Channel> allChannels= ChannelRepository.getChannels();
        // Finds the current channel by id, then the next entry after it that has at least one
        // stream; if none is found it wraps to the first channel that has streams.
        for(int i=0;i< allChannels.size();i++){
            if(allChannels.get(i).getId()==currentChannel.getId()){
                for(int j=i+1;j< allChannels.size();j++){
                    if(allChannels.get(j).getStreams().size()>0){
                        index=j;
                        break;
                    }
                }
                break;
            }
        }
        if(index==-1) index=withStreams(allChannels,0,1);
        Log.i("mytag","next index: "+index);
        Channel nextChannel= allChannels.get(index);
        setCurrentChannel(nextChannel);
        playChannel(nextChannel,nextChannel.getStreams().get(0));

    }
    /**
     * For [A with streams, B without, C with], going back from C skips B and plays A, and going
     * back from A wraps to C, the last channel with streams.
     */
    private void playPrevious(){

        goingNext=false;
        goingPrevious=true;

        int index=-1;
        List<Channel> allChannels= ChannelRepository.getChannels();
        // Mirror of playNext: scans backwards for an entry with streams and wraps to the last
        // channel that has streams when none is found.
        for(int i=0;i< allChannels.size();i++){
            if(allChannels.get(i).getId()==currentChannel.getId()){
                for(int j=i-1;j>=0;j--){
                    if(allChannels.get(j).getStreams().size()>0){
                        index=j;
                        break;
                    }
                }
                break;
            }
        }

        if(index==-1) index=withStreams(allChannels,allChannels.size()-1,-1);
        Channel nextChannel= allChannels.get(index);
        setCurrentChannel(nextChannel);
        playChannel(nextChannel,nextChannel.getStreams().get(0));
    }

    // The index of the first channel with streams from 'from' on, stepping by 'step'; -1 if none.
    private static int withStreams(List<Channel> channels, int from, int step){
        for(int i=from;i>=0 && i<channels.size();i+=step){
            if(channels.get(i).getStreams().size()>0) return i;
        }
        return -1;
    }


    /**
     * Rebuilds the adapter for the category at groupIndex, with the current channel highlighted,
     * and rewires the list's click and key listeners. channels is reassigned here, so later
     * position lookups use the list being shown.
     */
    private void refreshList(){
        List<Channel> groupChannels = null;
        //点击主页
        if(groupIndex==-1){
            if(isLive){
                titleText.setText("All Channels");
            }else{
                titleText.setText("All VODs");
            }
            groupChannels= ChannelRepository.getChannels();
        }
        else{
            // Any index other than -1 must be a valid position in groups.
            Category category =groups.get(groupIndex);
            groupChannels=channelsInGroup(category.getId());
            titleText.setText(category.getName());
        }

        channels=groupChannels;
        channelAdapter=new ChannelAdapter(this, groupChannels);
        channelAdapter.setSelectedChannelId(currentChannel.getId());
        channelList.setAdapter(channelAdapter);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Channel channel=channels.get(position);
                // Channels without streams are listed but cannot be played.
                if(channel.getStreams().size()==0){
                    Toast.makeText(IJKVideoActivity.this, R.string.no_links_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Hides the overlay before switching, which also gives focus back to the video so
                // the remote controls playback again.
                hideOverlay();
                setCurrentChannel(channel);
                playChannel(channel,channel.getStreams().get(0));
            }
        });

        channelList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action=event.getAction();
                int key=event.getKeyCode();
                // Left and right on the list step between categories on key release, the same as
                // clicking the buttons.
                if(action==KeyEvent.ACTION_UP &&key==KeyEvent.KEYCODE_DPAD_RIGHT){
                    //模拟点击事件
                    nextButton.performClick();
                    //设置焦点
                    if(channels==null || channels.size()==0){
                        nextButton.requestFocus();
                    }
                    return true;
                }
                else if(action==KeyEvent.ACTION_UP && key==KeyEvent.KEYCODE_DPAD_LEFT){
                    //模拟点击事件
                    prevButton.performClick();
                    //设置焦点
                    if(channels==null || channels.size()==0){
                        prevButton.requestFocus();
                    }
                    return true;
                }
                else{
                    return false;
                }
            }});
        Log.i("mytag","size: "+channels.size());
    }
    /**
     * Keeps the repository's order and returns an empty list when no channel belongs to that
     * category id.
     */
    private List<Channel> channelsInGroup(int id){
        List<Channel> groupChannels=new ArrayList<>();
        List<Channel> allChannels= ChannelRepository.getChannels();
        for(int i=0;i<allChannels.size();i++){
            Channel channel=allChannels.get(i);
            Category category=channel.getCategory();
            if(category.getId()==id){
                groupChannels.add(channel);
            }
        }
        return groupChannels;
    }

    /**
     * With background play enabled and inBackground false, the player keeps running in the
     * background; in every other case it is stopped and released, which is why onRestart has to
     * reopen the stream.
     */
    @Override
    protected void onStop() {
        super.onStop();
        uiHandler.removeCallbacks(progressUpdater);
        if (!inBackground && videoView.isBackgroundPlayEnabled()) {
            videoView.enterBackground();
        } else {
            videoView.stopPlayback();
            videoView.release(true);
            videoView.stopBackgroundPlay();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop released the player, so the stream that was playing is opened again, and the
        // overlay clock restarts.
        if (currentChannel != null && (inBackground || !videoView.isBackgroundPlayEnabled())) {
            // Goes through playChannel again, so the stream link is resolved anew rather than
            // reused.
            playChannel(currentChannel, currentStream);
        }
        uiHandler.post(progressUpdater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button closes the player like back does.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When a stream ends, the screen closes and control returns to the activity that started it.
     */
    @Override
    public void onCompletion(IMediaPlayer mp) {
        finish();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        long endTime = System.currentTimeMillis();
        Log.i("mytag","startTime: "+playStartTime);
        Log.i("mytag","endTime: "+endTime);

        // For example, an error 45 s after prepare gives delta 45000, so the stream is retried as
        // 1/5. An error 10 s after prepare skips to another channel. Because onPrepared resets
        // retryCount and sets a new start time, the five retries only run out when the reopened
        // stream never prepares again.
        long delta = endTime - playStartTime;
        Log.i("mytag","duration: "+delta);
        // Errors within 30 s of the last prepare count as a dead channel and move on in the last
        // direction taken. Later errors retry the same link up to 5 times, 2 s apart, before
        // asking the user. playStartTime starts at 0, so an error before any prepare falls on the
        // retry side.
        if (delta >= 30 * 1000) {
            if (retryCount < 5) {
                retryCount++;
                downloadRateText.setText("Retrying (" + retryCount + "/5)");
                downloadRateText.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                // After 2 s the same currentStream is resolved and opened again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playChannel(currentChannel, currentStream);
                    }
                }, 2 * 1000);
            } else {
                downloadRateText.setVisibility(View.GONE);
                // The dialog cannot be cancelled, so the user must pick next, previous or exit;
                // dismissing it returns focus to the video for the remote.
                new AlertDialog.Builder(this).setCancelable(false)
                        .setMessage("Unable to connect " + currentChannel.getName() + ". Please choose one of the following options")
                        .setPositiveButton("Next Channel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                playNext();
                            }
                        })
                        .setNegativeButton("Prev Channel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                playPrevious();
                            }
                        })
                        .setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        videoView.requestFocus();
                    }
                }).show();
            }
        } else {
            // Clears any retry text before moving to the neighbouring channel.
            downloadRateText.setVisibility(View.GONE);
            if (goingPrevious) {
                playPrevious();
            } else {
                playNext();
            }
        }
        // Returning true marks the error as handled by this listener.
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int type, int arg2) {
        return true;
    }


    /**
     * Shows the player position, in milliseconds, formatted by ChannelRepository in the overlay
     * clock and returns it; it returns 0 when there is no view yet.
     */
    public long updateTime(){
        if(videoView==null){
            return 0;
        }
        long currentTime=videoView.getCurrentPosition();
        currentTimeText.setText(ChannelRepository.formatDuration(currentTime));

        return currentTime;
    }



    /**
     * Ticks only while the overlay is visible, aligned to whole seconds of playback. For example,
     * position 12345 ms schedules the next run after 1000-345 = 655 ms, at about 13000. Once the
     * overlay is hidden, the next run updates once and does not schedule another.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            long position=updateTime();
            if(channelsOverlay!=null && channelsOverlay.isShown()){
                if(videoView!=null){
                    uiHandler.postDelayed(progressUpdater, 1000 - (position % 1000));
                }
            }
        }
    };

    /**
     * Opens the overlay with focus on the list and the current channel selected, if indexOf finds
     * it in the shown list. An empty list leaves focus on the next button. Removing the callbacks
     * before posting keeps only one clock loop running.
     */
    private void showOverlay(){
        updateTime();
        channelsOverlay.setVisibility(View.VISIBLE);
        if(channels.size()>0){
            channelList.requestFocus();
            int index=channels.indexOf(currentChannel);
            if(index!=-1) {
                channelList.setSelection(index);
            }
        }
        else{
            nextButton.requestFocus();
        }

        uiHandler.removeCallbacks(progressUpdater);
        uiHandler.post(progressUpdater);


    }
    /**
     * Posting here gives one final clock update; progressUpdater then stops because the overlay is
     * no longer shown.
     */
    private  void  hideOverlay(){
        channelsOverlay.setVisibility(View.GONE);
        videoView.requestFocus();

        uiHandler.removeCallbacks(progressUpdater);
        uiHandler.post(progressUpdater);
    }

    public void toggleOverlay(){
        if(channelsOverlay.isShown()){
            hideOverlay();
        }
        else{
            showOverlay();
        }
    }

    /**
     * Back closes an open overlay first and only leaves the screen when the overlay is already
     * hidden.
     */
    @Override
    public void onBackPressed() {
        if(channelsOverlay.isShown()){
            hideOverlay();
        }
        else{
            super.onBackPressed();
        }
    }


}
