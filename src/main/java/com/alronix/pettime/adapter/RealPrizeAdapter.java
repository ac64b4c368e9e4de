/*
 * Builds the rows of a voucher list from UserBag items. Each row shows the prize name, a
 * Picasso-loaded thumbnail and a validity date parsed from a UTC timestamp. getView decides from
 * that date and from isActive whether a voucher is usable. A usable row is highlighted, and
 * tapping its thumbnail opens a dialog whose button starts RealPrizeWebviewActivity for a result
 * on the hosting GridPrizeActivity. Other rows are grayed, dimmed and marked. The listItemView and
 * dialog fields are shared between getView and the click listeners.
 */
package com.alronix.pettime.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.ui.GridPrizeActivity;
import com.alronix.pettime.utils.log.LogUtils;
import com.alronix.pettime.web.RealPrizeWebviewActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RealPrizeAdapter extends BaseAdapter {

	/**
	 * Held by reference and swapped by refreshData. If it is null, getCount catches the exception
	 * and reports 0 rows.
	 */
	List<UserBag> prizeDataList;
	/**
	 * Holder of the row bound most recently, not of any particular row. The click listener reads
	 * its titleimg id, which is the same for every row because all rows inflate one layout.
	 */
	ListItemView listItemView = null;
	/**
	 * The dialog opened last; its link button dismisses whatever this field holds at that moment.
	 */
	AlertDialog dialog = null;
	String jsonString_delete;
	private LayoutInflater listContainer;
	private GridPrizeActivity context;
	/**
	 * Pixel size that Picasso resizes to before center-cropping, used for both the row thumbnail
	 * and the dialog image.
	 */
	public final static int IMAGE_WEIGHT = 350;
	public final static int IMAGE_HEIGHT = 350;

	public RealPrizeAdapter(Context context, List<UserBag> prizeDataList) {

		try {
			LogUtils.d("-- RealPrizeAdapter");

			// The context must be a GridPrizeActivity. Otherwise the ClassCastException is caught
			// below and context, list and inflater all stay null.
			this.context = (GridPrizeActivity) context;
			this.prizeDataList = prizeDataList;
			listContainer = LayoutInflater.from(context);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Only the reference is replaced; notifyDataSetChanged makes the ListView call getView again
	 * for the new list.
	 */
	public void refreshData(List<UserBag> prizeDataList) {
		this.prizeDataList = prizeDataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		int result = 0;

		try {
			result = prizeDataList.size();
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}

		return result;
	}

	@Override
	public Object getItem(int position) {

		Object result = null;

		try {
			// An out-of-range position is logged and yields null instead of throwing.
			result = prizeDataList.get(position);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}

		return result;
	}

	@Override
	public long getItemId(int position) {

		// The id is just the position, so ids do not follow an item across refreshData.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			// View-holder pattern: child views are looked up once per inflated row and cached in
			// the tag.
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.real_prize_adapter_item, null);
				listItemView = new ListItemView();

				listItemView.name = (TextView) convertView.findViewById(R.id.friendname);
				listItemView.titleimg = (ImageView) convertView.findViewById(R.id.titleimg);
				listItemView.date = (TextView) convertView.findViewById(R.id.date);
				listItemView.prize_past = (ImageView) convertView.findViewById(R.id.prize_past);
				listItemView.prize_no = (ImageView) convertView.findViewById(R.id.prize_no);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			UserBag userBag = prizeDataList.get(position);

			listItemView.name.setText(userBag.prizeData.prize);
			final String use_day = userBag.prizeData.use_day;
			// The quoted 'Z' is matched as a literal, so the UTC time zone set next is what makes
			// the timestamp read as UTC.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date cday;
			try {
				cday = sdf.parse(use_day);
				Date today = new Date();
				// This formatter has no time zone set, so it prints the day in the device's
				// default zone. Near midnight UTC, that day can differ from the UTC day.
				SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd");
				// The new Date is overwritten with the parsed instant, so the text shows the
				// expiry day and not the current one.
				today.setTime(cday.getTime());
				String datetime = time.format(today);
				listItemView.date.setText(context.getResources().getString(R.string.real_prize_adapter_voucher_life_time) + ": " + datetime);
				
			} catch (ParseException e1) {
				// On failure the date text is not updated for this row.
				LogUtils.e( e1.getMessage(), e1);
			}
			
			try {
				Picasso.with(context).load(userBag.prizeData.avatarPath).placeholder(context.getResources().getDrawable(R.drawable.default_image9)).resize(IMAGE_WEIGHT, IMAGE_HEIGHT)
						.centerCrop().into(listItemView.titleimg);
			} catch (Exception e) {
				LogUtils.e("### Exception: " + e.getMessage(), e);
			}
			

			// Becomes true only for a future expiry with isActive "work". It drives the dimming
			// and whether the click listener acts.
			boolean unknow_avaliable = false;
			// A recycled row may still carry another voucher's markers and dimming.
			listItemView.prize_no.setVisibility(View.GONE);
			listItemView.prize_past.setVisibility(View.GONE);
			listItemView.titleimg.setAlpha(1f);
			// A ParseException from this second parse goes to the outer catch. Colors and dimming
			// are then not set for this row, and its thumbnail opens nothing.
			cday = sdf.parse(use_day);
			// The expiry must be strictly after now. Future and "work" gives an orange name, a
			// black date and a usable row. Future with any other status gives gray text and the
			// prize_no marker. Expiry at or before now gives gray text and the prize_past marker.
			if (cday != null && cday.after(new Date())) {
				if ("work".equals(userBag.isActive)) {
					listItemView.name.setTextColor(Color.parseColor("#FF7145"));
					listItemView.date.setTextColor(Color.parseColor("#000000"));
					unknow_avaliable = true;
				} else {
					listItemView.name.setTextColor(context.getResources().getColor(R.color.gray));
					listItemView.date.setTextColor(context.getResources().getColor(R.color.gray));
					listItemView.prize_no.setVisibility(View.VISIBLE);
					listItemView.titleimg.setVisibility(View.VISIBLE);
				}
			} else {
				listItemView.name.setTextColor(context.getResources().getColor(R.color.gray));
				listItemView.date.setTextColor(context.getResources().getColor(R.color.gray));
				listItemView.prize_past.setVisibility(View.VISIBLE);
				listItemView.titleimg.setVisibility(View.VISIBLE);
			}

			// Every non-usable case dims the thumbnail to 30% opacity. The reset above restores
			// full opacity when a recycled row becomes usable.
			if (!unknow_avaliable) {
				listItemView.titleimg.setAlpha(0.3f);
			}
			// A new listener is attached on every bind, so it carries this row's position and
			// state, not those of the row the view was recycled from.
			listItemView.titleimg.setOnClickListener(new lvButtonListener(position, unknow_avaliable));
		} catch (Resources.NotFoundException | ParseException e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
			// Clears the listener so that a recycled row cannot keep one attached by an earlier
			// bind.
			listItemView.titleimg.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * Cached child views of one row, stored as the row's tag.
	 */
	static class ListItemView {

		public TextView date;
		public ImageView titleimg;
		public ImageView prize_no;
		public ImageView prize_past;
		public TextView name;
	}

	/**
	 * A Picasso transformation. It redraws the source through a zero-saturation color matrix into
	 * a new RGB_565 bitmap, which yields grayscale with no alpha channel, and returns that bitmap
	 * in place of the input.
	 */
	public static class GrayTransformation implements Transformation {

		@Override
		public Bitmap transform(Bitmap source) {
			final int height = source.getHeight();
			final Bitmap dstBmp = Bitmap.createBitmap(source.getWidth(), height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(dstBmp);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			canvas.drawBitmap(source, 0, 0, paint);

			// Picasso expects the input bitmap to be recycled when a different bitmap is returned.
			if (source != null && source != dstBmp) {
				source.recycle();
			}

			return dstBmp;
		}

		@Override
		public String key() {
			// Picasso adds this key to its cache key, so transformed and untransformed images are
			// cached separately.
			return "gray";
		}
	}

	/**
	 * Draws the same zero-saturation copy as GrayTransformation. The two-argument transform stores
	 * alpha in mAlpha and then delegates to the one-argument version.
	 */
	public static class AlphaTransformation implements Transformation {
		int mAlpha;

		public Bitmap transform(Bitmap source, int alpha) {
			mAlpha = alpha;
			return transform(source);
		}

		@Override
		public Bitmap transform(Bitmap source) {
			final int height = source.getHeight();
			final Bitmap dstBmp = Bitmap.createBitmap(source.getWidth(), height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(dstBmp);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			canvas.drawBitmap(source, 0, 0, paint);

			if (source != null && source != dstBmp) {
				source.recycle();
			}

			return dstBmp;
		}

		@Override
		public String key() {
			return "alpha";
		}
	}

	/**
	 * Click handler for a row thumbnail. It captures the row position and the usable flag computed
	 * in getView, and does nothing when that flag is false.
	 */
	class lvButtonListener implements View.OnClickListener {
		private int position;
		private boolean mEnable;

		lvButtonListener(int pos, boolean enable) {
			LogUtils.d("--lvButtonListener(): pos=" + pos);

			position = pos;
			mEnable = enable;
		}

		@Override
		public void onClick(View v) {

			if (!mEnable) {
				return;
			}

			try {
				// Compares against the shared holder's id, which every row's thumbnail shares.
				if (v.getId() == listItemView.titleimg.getId()) {
					LogUtils.d("lvButtonListener: onClick()->titleimg: position=" + position);

					// isActive is read again from the current list at click time, not from the
					// value seen during binding.
					boolean bShowExport = "work".equals(prizeDataList.get(position).isActive);

					if (bShowExport) {
						// The custom layout is set on the window after show(), replacing the
						// dialog's default content.
						dialog = new AlertDialog.Builder(context).create();
						dialog.show();
						Window window = dialog.getWindow();
						window.setContentView(R.layout.real_prize_adapter_dialog);
						window.setGravity(Gravity.CENTER);
						ImageView erweima = (ImageView) window.findViewById(R.id.erweima);
						Button connecturl = (Button) window.findViewById(R.id.connecturl);
						TextView detail = (TextView) window.findViewById(R.id.detail);
						try {

							Picasso.with(context).load(prizeDataList.get(position).prizeData.avatarPath).placeholder(context.getResources().getDrawable(R.drawable.default_image9))
									.resize(IMAGE_WEIGHT, IMAGE_HEIGHT).centerCrop().into(erweima);
						} catch (Exception e) {
							LogUtils.e("### Exception: " + e.getMessage(), e);
						}

						detail.setText(prizeDataList.get(position).prizeData.detail);
						connecturl.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

								Intent intent = new Intent();
								intent.setClass(context, RealPrizeWebviewActivity.class);
								// Passes the detail link as redirectContent, the prize id, and the
								// position as a string.
								intent.putExtra("redirectContent", prizeDataList.get(position).prizeData.detail_link);
								intent.putExtra("prize_id", prizeDataList.get(position).prize_id);

								intent.putExtra("position", position+"");
								
								LogUtils.d("--- position="+position+", userBag="+prizeDataList.get(position));
								
								// The result comes back to GridPrizeActivity under
								// REQUEST_RECEIVE_PRIZE.
								context.startActivityForResult(intent, GridPrizeActivity.REQUEST_RECEIVE_PRIZE);
								if (dialog != null) {
									dialog.dismiss();
								}
							}
						});
					}
				}
			} catch (Exception e) {
				LogUtils.e("### Exception: " + e.getMessage(), e);
			}
		} // onClick()
	} // lvButtonListener
}
