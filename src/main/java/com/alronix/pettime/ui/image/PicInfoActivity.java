/*
 * Shows a swipeable full-screen gallery of the image URLs in UI_Utils.ImageList, starting at the
 * index given by the "position" extra. ImagePagerAdapter builds one page per URL and loads it with
 * Universal Image Loader, while a page-change listener keeps iCurrentPosition and the "n / total"
 * counter in step. The save button fetches the URL at iCurrentPosition again with Picasso into
 * saveImageTarget, which writes it as a JPEG to the download directory and asks the media scanner
 * to index it. The adapter, the counter and the save path all read the shared list, and onDestroy
 * empties it, so callers must fill it before each start.
 */
package com.alronix.pettime.ui.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.alronix.pettime.R;
import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PicInfoActivity extends Activity {

    /**
     * Bundle key under which onSaveInstanceState stores the current page; onCreate takes its
     * starting page from the intent extra instead.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    private ViewPager pager;

    private TextView txtPhotoSeqNumber;

    private ImageView btnSavePhoto;

    /**
     * Display settings applied to every page load; they are built in onCreate before the adapter
     * that uses them.
     */
    DisplayImageOptions options;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Index into UI_Utils.ImageList of the page on screen; the save button reads it to pick the
     * URL to download.
     */
    private int iCurrentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            LogUtils.d("--- onCreate() ");
            super.onCreate(savedInstanceState);
            requestWindowFeature (Window.FEATURE_NO_TITLE);
            setContentView (R.layout.pic_info_activity);

            // Defaults to the first image when the caller sends no position.
            iCurrentPosition = getIntent().getIntExtra("position", 0);

            // The shared ImageLoader is initialised here, before any adapter page calls
            // displayImage.
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));

            // Missing URLs and failed loads both show ic_error. Each image view is reset before
            // loading, and RGB_565 stores two bytes per pixel instead of four.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_error)
                    .showImageOnFail(R.drawable.ic_error)
                    .resetViewBeforeLoading()
                    .cacheOnDisc()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

            pager = (ViewPager) findViewById (R.id.pager);
            // The adapter and the counter read the same static list, so its size gives the page
            // count.
            pager.setAdapter (new ImagePagerAdapter(UI_Utils.ImageList));
            pager.setCurrentItem (iCurrentPosition);

            txtPhotoSeqNumber = (TextView) findViewById (R.id.txt_photo_seq);
            // The int sum is evaluated before string concatenation, so position 0 in a list of 5
            // shows "1 / 5".
            txtPhotoSeqNumber.setText(iCurrentPosition+1 + " / " + UI_Utils.ImageList.size());

            btnSavePhoto = (ImageView) findViewById(R.id.btn_save_photo);
            btnSavePhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Opens the waiting dialog before the asynchronous download starts.
                    UI_Utils.showWaitingDialog(PicInfoActivity.this, true, 0);
                    doSavePhotoIntoGalleryTask();
                    LogUtils.d("#### Click Save ,iCurrentPosition=" + iCurrentPosition);
                }
            });


            // Only onPageSelected does work; it keeps the save target and the counter on the page
            // the user swiped to.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        iCurrentPosition = position;
                        txtPhotoSeqNumber.setText(iCurrentPosition + 1 + " / " + UI_Utils.ImageList.size());
                    } catch (Exception e) {
                        LogUtils.e("#### Exception: " + e.getMessage(), e);
                    }

                }
            });
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            LogUtils.d("--- onSaveInstanceState() ");

        // super is not called, so only the page index is put into outState.
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
        }
        catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Kept in a field because Picasso holds a Target only through a weak reference, so a target
     * passed inline could be collected before the bitmap arrives.
     */
    private Target saveImageTarget = new Target () {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                // 获得系统当前日期时间，作为JPEG的文件名称
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The file name is the current local time to the second in the pattern
                // yyyyMMdd_HHmmss plus ".jpg"; two saves within one second map to the same file,
                // and the output stream then replaces the earlier image.
                String strDateTime = dateFormat.format(new Date());
                String strFilename = strDateTime + ".jpg";
                //取得照片存放路徑
                File fileLocalPath = new File(FileUtils.getImageDownloadDir(PicInfoActivity.this));

                // 真正要存放照片的檔案
                File photoFile = new File ( fileLocalPath.getAbsolutePath() + File.separator + strFilename);//作为文件创建对象的
                LogUtils.d("### save photo image path=" + photoFile.getAbsolutePath());
                // createNewFile returns false instead of failing when the file already exists; an
                // error such as a missing parent directory throws and lands in the catch below.
                photoFile.createNewFile();
                //创建一个文件的输出流
                try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                    //bitmap编译成输出流信息包，Bitmap.CompressFormat.JPEG文件格式为jpg
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }

                // The scan broadcast lets the gallery index the new file without waiting for a
                // full media rescan.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(photoFile));
                sendBroadcast(intent);

                // Success is reported only after the try-with-resources block has closed the
                // stream.
                UI_Utils.showMessageDialog(PicInfoActivity.this, getResources().getString(R.string.save_image_ok), false);

            } catch (Exception e) {
                // Any failure in naming, creating or writing the file is shown with the exception
                // message appended.
                UI_Utils.showErrorMessage(PicInfoActivity.this, getResources().getString(R.string.save_image_failed) + ":\n" + e.getMessage());
                LogUtils.e("Exception: " + e.getMessage(), e);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Picasso calls this when the download or decode fails, so no file is written.
            UI_Utils.showErrorMessage (PicInfoActivity.this, getResources().getString(R.string.save_image_failed) + "(onBitmapFailed:errorDrawable)");
            LogUtils.e("### onBitmapFailed:errorDrawable");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    private void doSavePhotoIntoGalleryTask () {
        try {

                // Saving is attempted only when external storage reports MEDIA_MOUNTED; otherwise
                // an error naming the missing card is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                // The URL comes from the shared list at the current page, so the list must still
                // hold it at this point.
                String strImageURL = UI_Utils.ImageList.get(iCurrentPosition);
                LogUtils.d("### strImageURL=" + strImageURL);
                // The load is asynchronous: the file is written later in
                // saveImageTarget.onBitmapLoaded, or the failure is reported in onBitmapFailed.
                Picasso.with(this)
                        .load(strImageURL)
                        .into(saveImageTarget);

            } else {
                UI_Utils.showErrorMessage(this,
                        getResources().getString(R.string.save_image_failed) + ":\n" + getResources().getString(R.string.storage_card_not_existed));
            }
        } catch (Exception e) {
            UI_Utils.showErrorMessage(this,
                    getResources().getString(R.string.save_image_failed) + ":\n" + e.getMessage());
            LogUtils.e("Exception: " + e.getMessage(), e);
        }

    }


    @Override
    protected void onDestroy() {
        try {
            // Clearing the shared list means a later start of this screen shows no pages unless
            // the caller fills it again.
            UI_Utils.ImageList.clear();
            super.onDestroy();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * ViewPager asks for pages on demand; each page is a freshly inflated layout holding an
     * ImageView and a loading spinner.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private List<String> list;
        private LayoutInflater inflater;

        ImagePagerAdapter(List<String> list) {
            try {
                this.list = list;
                inflater = getLayoutInflater();
            }
            catch (Exception e){
                LogUtils.e("### Exception: " + e.getMessage(), e);
            }
        }

        /**
         * The object is the layout returned by instantiateItem, removed when the pager discards
         * that page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {

                ((ViewPager) container).removeView((View) object);
            }
            catch (Exception e){
                LogUtils.e("### Exception: " + e.getMessage(), e);
            }
        }

        @Override
        public int getCount() {
            int cnt = 0;
            try {
                // A null list makes size() throw; the exception is caught and 0 pages are
                // reported.
                cnt = list.size();
            }
            catch (Exception e){
                LogUtils.e("### Exception: " + e.getMessage(), e);
            }
            return cnt;
        }

        /**
         * Inflates a page, starts its image load, adds it to the pager and returns the layout
         * itself as the page key that isViewFromObject compares. If inflation throws, null is
         * returned and nothing is added.
         */
        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = null;
            try {

                imageLayout = inflater.inflate(R.layout.pic_info_image_pager, view, false);

                final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
                final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

                // Tapping the image closes the whole screen.
                imageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        LogUtils.d("### Press on Image and exit !");
                        finish();
                    }
                });

                // Reads the same static list the adapter was given, so position maps directly to a
                // URL.
                String imageUrl = UI_Utils.ImageList.get(position);
                imageLoader.displayImage(imageUrl, imageView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        String message = null;
                        // Maps the library's failure type to a readable message; a type not listed
                        // leaves the message null.
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "Input/Output error";
                                break;
                            case DECODING_ERROR:
                                message = "Image can't be decoded";
                                break;
                            case NETWORK_DENIED:
                                message = "Downloads are denied";
                                break;
                            case OUT_OF_MEMORY:
                                message = "Out Of Memory error";
                                break;
                            case UNKNOWN:
                                message = "Unknown error";
                                break;
                            default:
                                break;
                        }
                        UI_Utils.showMessageDialog(PicInfoActivity.this, message, false);
                        LogUtils.e("--- onLoadingFailed(): message= " + message);
                        // The spinner is hidden on both failure and completion, so it never stays
                        // visible after a load ends.
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
                    }
                });

                view.addView(imageLayout, 0);

            }
            catch (Exception e){
                LogUtils.e("### Exception: " + e.getMessage(), e);
            }
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so comparing the two decides the
            // match.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state when the screen is recreated.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }


    }
}
