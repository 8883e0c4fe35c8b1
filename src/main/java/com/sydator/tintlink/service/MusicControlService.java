/*
 * Runs as a started service that scans the device's audio store for tracks longer than 30 seconds,
 * plays them with a MediaPlayer, and turns the live waveform into colour commands sent through the
 * application object. onCreate builds the public static track list with compressed and circular
 * album art, preloads the first track and starts a once-a-second ticker that copies the play
 * position into the current track and posts message 1 to MusicContorlActivity.handler. Control
 * arrives only as intents handled in onStart, since onBind returns null. playNew replaces the
 * player and its Visualizer together, because the Visualizer is tied to the player's audio
 * session.
 */
package com.sydator.tintlink.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sydator.tintlink.MusicContorlActivity;
import com.sydator.tintlink.MyApplication;
import com.sydator.tintlink.data.MusicInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicControlService extends Service {
    /**
     * Filled only in onCreate, external-store tracks first and internal ones after; its indexes
     * are the positions held in mPlayPosition and passed in the PLAY_ACTION index extra.
     */
    public static List<MusicInfo> musicData = new ArrayList<MusicInfo>();
    /**
     * Index into musicData of the track in mMusicInfo; reset to 0 in onCreate and changed by next,
     * previous or a PLAY_ACTION carrying an index.
     */
    public static int mPlayPosition = 0;
    public static MusicInfo mMusicInfo;
    /**
     * Set true by play, seekTo and playNew and false by pause; the waveform listener sends colour
     * only while it is true.
     */
    public static boolean isPlaying = false;
    public static final String PLAY_ACTION = "smilonet007.PLAY_ACTION";
    public static final String PAUSE_ACTION = "smilonet007.PAUSE_ACTION";
    public static final String NEXT_ACTION = "smilonet007.NEXT_ACTION";
    public static final String PREVIOUS_ACTION = "smilonet007.PREVIOUS_ACTION";
    public static final String SEEK_ACTION = "smilonet007.SEEK_ACTION";
    public static final String SEARCH_ACTION = "smilonet007.SEARCH_ACTION";
    public static final String SEEK_TO = "SEEK_TO";
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Sum of both cursor row counts, which equals musicData.size() after onCreate because every
     * row is added; next and previous wrap against it.
     */
    public int count = 0;
    private Cursor mCursor;
    private MediaPlayer mMediaPlayer;
    private Visualizer mVisualizer;
    /**
     * Runs task on a daemon thread; scheduled at the end of onCreate and cancelled in onDestroy.
     */
    private Timer timer = new Timer(true);
    MyApplication ma;
    private TimerTask task = new TimerTask() {
        public void run() {
            try {
                // Runs on the timer thread once a second. A position of 61,800 ms becomes 61
                // seconds. Any exception is swallowed, so a failing tick just posts nothing.
                int CurrentPosition = mMediaPlayer.getCurrentPosition();
                if (mMusicInfo != null) {
                    mMusicInfo.currentSeconds = (CurrentPosition / 1000);
                    MusicContorlActivity.handler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayer = new MediaPlayer();
        ma = (MyApplication) getApplication();
        Uri MUSIC_URL = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // DURATION is in milliseconds, so only tracks longer than 30 seconds are kept.
        String where = MediaStore.Audio.Media.DURATION + " > 30000";
        mCursor = getContentResolver().query(MUSIC_URL, null, where, null, null);
        musicData.clear();
        if (mCursor != null) {
            count = mCursor.getCount();
            for (int i = 0; i < mCursor.getCount(); i++) {
                MusicInfo mi = new MusicInfo();
                mCursor.moveToPosition(i);
                mi.id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                mi.name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                // Integer division drops the fraction: 185,432 ms gives 185 seconds.
                mi.totalSecond = (mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000);
                mi.url = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                mi.albumID = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                mi.albumName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                mi.artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                Uri uri;
                // A negative album id falls back to the per-track albumart URI built from the
                // media id; otherwise the album's artwork entry is used.
                if (mi.albumID < 0) {
                    uri = Uri.parse("content://media/external/audio/media/" + mi.id + "/albumart");
                } else {
                    uri = ContentUris.withAppendedId(sArtworkUri, mi.albumID);
                }
                ParcelFileDescriptor pfd = null;
                try {
                    // When a track has no artwork, opening fails with an IOException that is
                    // caught below, leaving bm and roundbm null; the track is still added.
                    pfd = getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        // compressImage recycles the decoded original, so only the compressed copy
                        // and its round version are kept.
                        mi.bm = compressImage(BitmapFactory.decodeFileDescriptor(fd));
                        mi.roundbm = toRoundBitmap(mi.bm);
                        pfd.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                musicData.add(mi);
            }
            mCursor.close();
        }

        // Same scan for the internal store. The list is not cleared again, so internal tracks
        // follow external ones and count adds to the earlier total.
        MUSIC_URL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        mCursor = getContentResolver().query(MUSIC_URL, null, where, null, null);
        if (mCursor != null) {
            count += mCursor.getCount();
            for (int i = 0; i < mCursor.getCount(); i++) {
                MusicInfo mi = new MusicInfo();
                mCursor.moveToPosition(i);
                mi.id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                mi.name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                mi.totalSecond = (mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000);
                mi.url = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                mi.albumID = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                mi.albumName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                mi.artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                Uri uri;
                if (mi.albumID < 0) {
                    uri = Uri.parse("content://media/internal/audio/media/" + mi.id + "/albumart");
                } else {
                    uri = ContentUris.withAppendedId(Uri.parse("content://media/internal/audio/albumart"), mi.albumID);
                }
                ParcelFileDescriptor pfd = null;
                try {
                    pfd = getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        mi.bm = compressImage(BitmapFactory.decodeFileDescriptor(fd));
                        mi.roundbm = toRoundBitmap(mi.bm);
                        pfd.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                musicData.add(mi);
            }
            mCursor.close();
        }

        // The first track is preloaded whenever there is one. With no track, mMusicInfo stays null
        // and the ticker and seek do nothing.
        if (musicData.size() > 0) {
            mMusicInfo = musicData.get(0);
            mMediaPlayer.reset();
            try {
                mMediaPlayer.setDataSource(mMusicInfo.url);
                // Prepares without starting; a later PLAY_ACTION without an index resumes it
                // through play.
                mMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mMusicInfo = null;
        }
        mPlayPosition = 0;
        MusicContorlActivity.handler.sendEmptyMessage(1);
        // First tick runs at once, then every 1000 ms.
        timer.schedule(task, 0, 1000);
    }


    /**
     * Returns a JPEG round-tripped copy of image, or null for null input. The input bitmap is
     * recycled, so callers must use only the returned one.
     */
    private Bitmap compressImage(Bitmap image) {
        Bitmap bitmap = null;
        if (image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            int quality = 100;
            // Recompress as JPEG until the result is at most 100 KB. The first retry reuses
            // quality 100 and each later pass is 10 lower, down to quality 0, whose result is kept
            // whatever its size. The size uses integer division, so 102,500 bytes counts as 100 KB
            // and ends the loop.
            while (baos.toByteArray().length / 1024 > 100 && quality >= 0) {
                baos.reset();
                image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                quality -= 10;
            }

            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            bitmap = BitmapFactory.decodeStream(isBm, null, null);
            if (!image.isRecycled()) {
                image.recycle();
            }
            return bitmap;
        }
        return bitmap;
    }

    /**
     * Crops to a square of side min(width, height) and masks it to a circle. For 300x200 the clip
     * is 50, the source is columns 50 to 250 and the output is 200x200 with radius 100. For
     * 200x300 the top 200x200 square is used. Returns null for a null or recycled bitmap and
     * leaves the input intact.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float roundPx;
            float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
            if (width <= height) {
                roundPx = width / 2;
                left = 0;
                top = 0;
                right = width;
                bottom = width;
                height = width;
                dst_left = 0;
                dst_top = 0;
                dst_right = width;
                dst_bottom = width;
            } else {
                roundPx = height / 2;
                float clip = (width - height) / 2;
                left = clip;
                right = width - clip;
                top = 0;
                bottom = height;
                width = height;
                dst_left = 0;
                dst_top = 0;
                dst_right = height;
                dst_bottom = height;
            }

            // width and height were both set to the shorter side above, so the output is square.
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final int color = 0xffe24200;
            final Paint paint = new Paint();
            final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
            final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
            final RectF rectF = new RectF(dst);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The circle is drawn first so that SRC_IN then keeps bitmap pixels only where the
            // circle is; the corners stay transparent from drawARGB.
            canvas.drawCircle(roundPx, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, src, dst, paint);

            return output;

        }
        return null;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // A sticky service restarted by the system gets no intent.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            if (action.equals(PLAY_ACTION)) {
                // Without an index extra the default -1 resumes the current player; any other
                // value selects that track and restarts through playNew.
                int index = intent.getIntExtra("index", -1);
                if (index < 0) {
                    play();
                    MusicContorlActivity.handler.sendEmptyMessage(1);
                } else {
                    mPlayPosition = index;
                    playNew();
                }
            } else if (action.equals(PAUSE_ACTION)) {
                pause();
                MusicContorlActivity.handler.sendEmptyMessage(1);
            } else if (action.equals(NEXT_ACTION)) {
                // next and previous notify the activity themselves through playNew.
                next();
            } else if (action.equals(PREVIOUS_ACTION)) {
                previous();
            } else if (action.equals(SEEK_ACTION)) {
                int seek = intent.getIntExtra(SEEK_TO, 0);
                seekTo(seek);
                MusicContorlActivity.handler.sendEmptyMessage(1);
            }
        }

    }

    /**
     * value is in seconds. Besides seeking, this starts playback if paused and makes sure a
     * Visualizer exists and is enabled.
     */
    public void seekTo(int value) {
        try {
            if (mMusicInfo != null) {
                mMusicInfo.currentSeconds = value;
                mMediaPlayer.seekTo(value * 1000);//快进，即跳到第miao秒的位置开始播放，毫秒为单位
                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }

                if (mVisualizer != null) {
                    mVisualizer.setEnabled(true);
                } else {
                    initVisualizer();
                    mVisualizer.setEnabled(true);
                }
                isPlaying = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the current player; the Visualizer is created on first use because onCreate builds
     * none.
     */
    public void play() {
        try {
            mMediaPlayer.start();//开始播放
            if (mVisualizer != null) {
                mVisualizer.setEnabled(true);
            } else {
                initVisualizer();
                mVisualizer.setEnabled(true);
            }
            isPlaying = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * mPlayPosition must lie in 0 to musicData.size() - 1, since musicData.get is not guarded
     * here. The old player and Visualizer are released before new ones are built.
     */
    public void playNew() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.reset();
        mMediaPlayer.release();
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        mMusicInfo = musicData.get(mPlayPosition);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mMusicInfo.url);
            mMediaPlayer.prepareAsync();
            // prepareAsync returns before the track is ready, so playback starts in this callback.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer arg0) {
                    mMediaPlayer.start();
                }
            });
            mMediaPlayer.setLooping(false);
            // A new player has a new audio session, so the Visualizer must be rebuilt on it.
            initVisualizer();
            mVisualizer.setEnabled(true);
            isPlaying = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        MusicContorlActivity.handler.sendEmptyMessage(1);
    }

    public static int captureCount = 0;
    public void initVisualizer() {
        // Releasing first keeps only one Visualizer attached at a time.
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
        // 64 bytes per capture, which bounds the sum below.
        mVisualizer.setCaptureSize(64);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                if (isPlaying) {
                    // A colour command is sent only once per 11 captures. captureCount starts at
                    // 0, so the first capture sends, then captureCount runs 1..10 over ten skipped
                    // captures before the next send.
                    if (captureCount % 11 == 0) {
                        captureCount = 1;
                        int total = 0;
                        for (int m = 0; m < bytes.length; m++) {
                            // Each of the 64 absolute values is at most 128, so total runs 0 to
                            // 8192 and the value passed on runs 0 to 24,576.
                            total += Math.abs(bytes[m]);
                        }
                        if (ma.canMusicSend())
                            ma.sendCmd(MusicContorlActivity.address, LightCommand.getRGBColor(total * 3));
                    }else{
                        captureCount++;
                    }
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);
    }

    /**
     * Does nothing if not playing. Disabling the Visualizer stops captures, so no colour commands
     * are sent while paused.
     */
    public void pause() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPlaying = false;
            mVisualizer.setEnabled(false);
        }
    }

    public void previous() {
        // Position 0 wraps to the last track, count - 1. With no track there is nothing to play.
        if (count == 0) return;
        if (mPlayPosition == 0) {
            mPlayPosition = count - 1;
        } else {
            mPlayPosition--;
        }
        playNew();
    }

    public void next() {
        // The last position wraps back to 0. With no track there is nothing to play.
        if (count == 0) return;
        if (mPlayPosition == count - 1) {
            mPlayPosition = 0;
        } else {
            mPlayPosition++;
        }
        playNew();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops the ticker from reading the released player again.
        mMediaPlayer.release();
        timer.cancel();
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
        }

        // Track entries stay in the static list, but every bitmap is recycled and cleared, so
        // their images are null afterwards.
        for (MusicInfo mi : musicData) {
            if (mi.bm != null) {
                mi.bm.recycle();
                mi.bm = null;
            }
            if (mi.roundbm != null) {
                mi.roundbm.recycle();
                mi.roundbm = null;
            }
        }
    }
}
