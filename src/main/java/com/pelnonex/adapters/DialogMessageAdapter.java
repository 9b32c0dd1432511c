/*
 * Binds a conversation's messages to a ListView, showing them in reverse of the backing array
 * order and picking one of four row kinds per message: text, smiley, image or gift. getView gets
 * the kind from getItemViewType and builds gift rows from their own layout. All other kinds share
 * one layout whose children are cached in a ViewHolder. It then looks at the neighbouring rows to
 * decide whether to show the author header and the bottom spacer. Image rows pass button taps to
 * downloadImage, which drives SaveListener through the image loader, or to openFile, which opens a
 * full-screen viewer. The two notify methods patch rows already on screen without rebinding the
 * list.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.ImageScaleType;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.R;
import com.pelnonex.SmileyParser;
import com.pelnonex.Storage;
import com.pelnonex.activity.FullImageViewActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.loader.LoadContentTaskFactory;
import com.pelnonex.service.data.DialogMessage;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.Glim.GlimmerAnimations;
import com.pelnonex.view.TransparentDialog;
import com.pelnonex.view.content.CacheableComposeContent;

import java.io.File;

/**
 * Extends ArrayAdapter, so storage, add and getCount come from the base class; only item lookup,
 * view types and row binding are overridden here.
 */
public class DialogMessageAdapter extends ArrayAdapter<DialogMessage> {

    private static final String TAG = "whp.DialogMessageAdapter";

    /**
     * Callback for taps on an author name or avatar; it receives the user id kept in the tapped
     * view's tag.
     */
    public interface ButtonClickListener {
        void onUserClick(long userId);
    }

    private final LayoutInflater inflater;
    private ButtonClickListener buttonClickListener;

    /**
     * Used for avatars: decoded at a power-of-two scale, showing the stub drawable while loading,
     * and cached both in memory and on disc.
     */
    private final DisplayImageOptions loadingOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.POWER_OF_2)
            .showStubImage(R.drawable.subscr_photo_stub_n)
            .cacheInMemory()
            .cacheOnDisc()
            .build();

    /**
     * Caps decoded photos at the display width, but at most 1000 px, in both dimensions: a 720 px
     * wide display gives {720, 720}, a 1440 px one gives {1000, 1000}. The width is read once,
     * when the adapter is created.
     */
    private int[] photoShrinkTo = new int[] { DisplayUtils.instance.getDisplayWidthPx() < 1000 ? DisplayUtils.instance.getDisplayWidthPx() : 1000,
                                             DisplayUtils.instance.getDisplayWidthPx() < 1000 ? DisplayUtils.instance.getDisplayWidthPx() : 1000};

    /**
     * Copies the shared big-image options and only adds the size cap; photoShrinkTo is already set
     * here because field initialisers run in declaration order.
     */
    private DisplayImageOptions photoImageOptions = new DisplayImageOptions.Builder(Storage.instance.bigImageLoadingOptions)
            .setShrinkTo(photoShrinkTo)
            .build();

    /**
     * Name colour that headers return to when the glimmer effect is stopped on a recycled row.
     */
    private final int defaultUserNameColor;

    /**
     * Caches the children of a message_item row so rebinding avoids findViewById; gift rows get no
     * holder, which is how the notify methods tell them apart.
     */
    private static class ViewHolder {
        public View    vParent;

        public TextView tvUser;
        public TextView tvText;
        public TextView tvTime;

        public CacheableImageView    ivPhoto;
        public View    tvImageBottomHolder;
        public View    tvTextBottomHolder;
        public CacheableImageView    ivUserStatus;
        public CacheableImageView    ivAvatar;
        public CacheableImageView    ivDownload;
        public CacheableImageView    ivFullScreen;
        public LinearLayout    vPhotoHolder;
        public LinearLayout    vSmileHolder;
        public ContentView ivSmile;
        public CacheableImageView ivMessageStatus;
    }

    /**
     * Values of DialogMessage.type that select the row kind; any other value, or a null item,
     * falls back to the text row.
     */
    private static final String TYPE_TEXT = "text";
    private static final String TYPE_SMILE  = "smile";
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_GIFT = "gift";

    /**
     * Largest getTimestamp difference, in whatever unit that method returns, at which two messages
     * by one user still share a header.
     */
    private static final long BLOCK_PERIOD = 86400;

    /**
     * Row kind ids; getItemViewType returns the same numbers as literals, so the two must be kept
     * in step, and every id must lie between 0 and TYPE_COUNT - 1 as ListView requires.
     */
    private static final int TYPE_TEXT_ID = 0;
    private static final int TYPE_GIFT_ID = 1;
    private static final int TYPE_SMILE_ID  = 2;
    private static final int TYPE_IMAGE_ID = 3;
    /**
     * ListView keeps a separate recycle pool per view type, so this must exceed the largest id
     * above.
     */
    private static final int TYPE_COUNT = 4;

    private ImageLoader imageLoader;

    private ListView mListView;
    private TransparentDialog mProgressDialog;

    /**
     * Conversation this list belongs to; read only for the partner's name in gift rows, and it may
     * be null.
     */
    public DialogObject dialogObject;

    private AdapterScrollDetector scrollDetector;

    /**
     * The context must be an Activity because openFile casts it back to start the viewer. The
     * layout passed to super is never used for inflation, since getView inflates its own layouts.
     */
    public DialogMessageAdapter(Activity context, ButtonClickListener buttonClickListener, AdapterScrollDetector scrollDetector, DialogObject dialogObject) {
        super(context, R.layout.message_item);
        this.imageLoader = ImageLoader.getWrappedInstance(context);
        this.scrollDetector = scrollDetector;

        inflater = LayoutInflater.from(context);

        this.dialogObject = dialogObject;

        this.buttonClickListener = buttonClickListener;

        // Read once here so every rebound header can go back to the same colour.
        this.defaultUserNameColor = context.getResources().getColor(R.color.message_header);
    }

    public void setListView(ListView mListView) {
        this.mListView = mListView;
    }

    // Items are shown in reverse order of the underlying list.
    @Override
    public DialogMessage getItem(int position) {
        // Example: with 5 items, position 0 maps to index 4 and position 4 to index 0.
        // getItemViewType, getView and the notify methods all work in these displayed positions.
        return super.getItem(getCount() - position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // A null item or an unknown type yields 0, the text row.
        int type = 0;
        final DialogMessage item = getItem(position);

        if (item != null) {
            if (TYPE_TEXT.equals(item.type)) {
                type = 0;
            } else if (TYPE_GIFT.equals(item.type)) {
                type = 1;
            } else if (TYPE_SMILE.equals(item.type)) {
                type = 2;
            } else if (TYPE_IMAGE.equals(item.type)) {
                type = 3;
            }
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DialogMessage item = getItem(position);
        final int type = getItemViewType(position);

        // ListView only hands back a convertView built for the same view type, so a gift row is
        // never reused as a message row or the other way round.
        if (type == TYPE_GIFT_ID) {
            if (convertView == null) {
                convertView = createGiftView();
            }
            updateGiftView(convertView, item);
        } else {
            if (convertView == null) {
                convertView = createView();
            }

            // Every non-gift row comes from createView, so the tag here is always a ViewHolder.
            final ViewHolder holder = (ViewHolder)convertView.getTag();

            DialogMessage prevItem, nextItem;
            boolean needTopBlock, needBottomBlock;

            // The previous and next rows are the ones above and below on screen. At either end the
            // neighbour is null, which forces the header or the bottom spacer to show.
            if (position == 0) {
                prevItem = null;
            } else {
                prevItem = getItem(position - 1);
            }

            if (position == getCount() - 1) {
                nextItem = null;
            } else {
                nextItem = getItem(position + 1);
            }

            // Consecutive messages from the same user within BLOCK_PERIOD are grouped without a header.
            needTopBlock = prevItem != null && item.userid == prevItem.userid && item.getTimestamp() - prevItem.getTimestamp() <= BLOCK_PERIOD && !"gift".equals(prevItem.type) ? false : true;
            // Same test against the row below, for the bottom spacer. Example for the header: same
            // user, item timestamp 1000 and previous 950 give a difference of 50, within
            // BLOCK_PERIOD, so needTopBlock is false unless the previous row is a gift. A negative
            // difference also passes the test.
            needBottomBlock = nextItem != null && item.userid == nextItem.userid && item.getTimestamp() - nextItem.getTimestamp() <= BLOCK_PERIOD && !"gift".equals(nextItem.type) ? false : true;

            // The time label belongs to the header, so it is hidden on grouped rows.
            holder.tvTime.setVisibility(needTopBlock ? View.VISIBLE : View.GONE);

            // The online dot appears only on other users' messages that start a block, and only
            // while Storage reports the author online.
            if (!item.isMine && needTopBlock) {
                holder.ivUserStatus.setVisibility(Storage.instance.isUserOnline(item.userid) ? View.VISIBLE : View.GONE);
            } else {
                holder.ivUserStatus.setVisibility(View.GONE);
            }

            // Delivery status icons are shown only on the current user's own messages.
            if (item.isMine) {
                setMessageStatus(item.state, holder);
            } else {
                holder.ivMessageStatus.setVisibility(View.GONE);
            }

            // Own messages never show an avatar; clearing its drawables stops a recycled row from
            // holding another user's picture.
            if (item.isMine) {
                holder.ivAvatar.setVisibility(View.GONE);
                holder.ivAvatar.setBackgroundDrawable(null);
                holder.ivAvatar.setImageBitmap(null);
                holder.vParent.setBackgroundColor(getContext().getResources().getColor(R.color.my_message_background));
            } else {
                holder.ivAvatar.setVisibility(needTopBlock ? View.VISIBLE : View.GONE);
                holder.vParent.setBackgroundColor(getContext().getResources().getColor(R.color.background_white));
            }

            // Stopping the glimmer on a hidden name keeps an effect started by an earlier binding
            // from running on a recycled row.
            if (needTopBlock) {
                holder.tvUser.setVisibility(View.VISIBLE);
            } else {
                holder.tvUser.setVisibility(View.GONE);
                GlimmerAnimations.stopTextViewGlimEffect(holder.tvUser);
            }

            // Name, tags and avatar are rebound only when the header shows. The click listener
            // reads the tags set here back as Long, and so does notifyUserOnlineStatusInvalidated,
            // so they must hold boxed long ids.
            if (item.user != null && needTopBlock) {
                holder.tvUser.setText(item.user.name);
                holder.tvUser.setTag(item.user.id);
                if (item.user.isAwesome) {
                    GlimmerAnimations.startTextViewGlimEffect(null, holder.tvUser, item.user.awsomness, defaultUserNameColor);
                } else {
                    GlimmerAnimations.stopTextViewGlimEffect(holder.tvUser, defaultUserNameColor);
                }

                holder.ivUserStatus.setTag(item.user.id);

                holder.ivAvatar.setTag(item.user.id);
                // Falls back to the stub drawable when there is no avatar URL, so a recycled
                // avatar does not keep the previous user's image.
                String avatarUrl = item.user.getPhotoSquareSmallUrl();
                if (avatarUrl != null && !item.isMine) {
                    imageLoader.loadImage(avatarUrl, holder.ivAvatar, loadingOptions);
                } else {
                    imageLoader.loadImage(getContext().getResources(), R.drawable.subscr_photo_stub_n, holder.ivAvatar);
                }
            }

            // Gift rows were handled above, so the remaining branch can only be the image type.
            if (type == TYPE_TEXT_ID) {
                updateTextView(holder, item, needBottomBlock);
            } else if (type == TYPE_SMILE_ID) {
                updateSmileView(holder, item, needBottomBlock);
            } else {
                updateImageView(holder, item, needBottomBlock);
            }

            try {
                // The timestamp string is parsed as a double and truncated to int, so
                // "1400000000.5" becomes 1400000000. Any parse failure is logged and leaves the
                // previous text on the recycled view.
                holder.tvTime.setText(PelnoNexApplication.timestampToString((int)Double.parseDouble(item.timestamp), true));
            } catch(Exception e) {
                WHPLog.w(TAG, "", e);
            }
        }

        return convertView;
    }

    /**
     * Builds a gift row. It swaps the smile holder's first child for an image sized from the
     * screen width and scales the month label to match. It also loads the fixed gift avatar once,
     * since none of these change between bindings.
     */
    private View createGiftView() {
        View v = inflater.inflate(R.layout.message_item_gift, null);

        TextView tv = (TextView)v.findViewById(R.id.tvText);
        tv.setTypeface(Storage.instance.getTypefaceHelvetica());

        RelativeLayout ly = (RelativeLayout)v.findViewById(R.id.ivSmileHolder);
        ly.removeViewAt(0);
        // Width is the display width minus dpToPx(28), and the height keeps a fixed ratio to it.
        // Example: on a 1080 px display, if dpToPx(28) returns 84, then w is 996 and h is 856.
        int w = DisplayUtils.instance.getDisplayWidthPx() - (int)DisplayUtils.instance.dpToPx(14 * 2);
        int h = (int)(w * 0.85958904f);
        CacheableImageView ivPhoto = new CacheableImageView(getContext());
        // Given the R.id.ivSmile id so that updateGiftView can find it by the same lookup.
        ivPhoto.setId(R.id.ivSmile);
        ivPhoto.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        ivPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ly.addView(ivPhoto, 0);

        tv = (TextView) v.findViewById(R.id.ivMonth);
        // The month label's size follows the image width: at w = 996 it is about 127.7 px, and the
        // top padding is 1.5 times that, about 191 px.
        float months = (float)w / 7.8f;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, months);

        tv.setPadding(0, (int) (1.5f * months), 0, 0);

        CacheableImageView ivAvatar = (CacheableImageView)v.findViewById(R.id.ivAvatar);
        imageLoader.loadImage(getContext().getResources(), R.drawable.ic_gift_avatar, ivAvatar);

        return v;
    }

    /**
     * The gift picture and the sentence are set only when the message has a user; the month label
     * below is always set from item.text.
     */
    private void updateGiftView(View convertView, DialogMessage item) {
        TextView tv = (TextView)convertView.findViewById(R.id.tvText);
        if (item.user != null) {
            String str = null;
            // item.text must hold an integer month count: Integer.valueOf throws on anything else,
            // and the exception would propagate out of getView. Only 1, 3, 6 and 12 select a gift
            // picture, and other counts leave whatever the recycled image last showed.
            Integer month = Integer.valueOf(item.text);

            CacheableImageView ivPhoto = (CacheableImageView)convertView.findViewById(R.id.ivSmile);

            if (month == 1) {
                imageLoader.loadImage(getContext().getResources(), R.drawable.gift1, ivPhoto);
            } else if (month == 3) {
                imageLoader.loadImage(getContext().getResources(), R.drawable.gift3, ivPhoto);
            } else if (month == 6) {
                imageLoader.loadImage(getContext().getResources(), R.drawable.gift6, ivPhoto);
            } else if (month == 12) {
                imageLoader.loadImage(getContext().getResources(), R.drawable.gift12, ivPhoto);
            }

            // The count also selects the plural form. If the sender is someone else, the sentence
            // names the sender. If it is the current user, the sentence names the dialog partner,
            // or an empty string when the dialog or its user is absent.
            if (item.user.id != Storage.instance.getMyId()) {
                str = getContext().getResources().getQuantityString(R.plurals.gift_message_awesome_account, month, item.user.name, item.text);
            } else {
                str = getContext().getResources().getQuantityString(R.plurals.gave_awesome_account, month, dialogObject != null && dialogObject.getUser() != null ? dialogObject.getUser().name : "", item.text);
            }
            tv.setText(str);
        }

        tv = (TextView)convertView.findViewById(R.id.ivMonth);
        tv.setText(item.text);
    }

    /**
     * Inflates the shared row for text, smile and image messages, stores its children in a
     * ViewHolder tag and wires the listeners once. The listeners read their data from view tags at
     * tap time, so rebinding only has to update the tags.
     */
    private View createView() {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.message_item, null);

        ViewHolder holder = new ViewHolder();

        holder.vParent = (View)v.findViewById(R.id.parent);

        holder.tvImageBottomHolder = (View)v.findViewById(R.id.tvImageBottomHolder);
        holder.tvTextBottomHolder = (View)v.findViewById(R.id.tvTextBottomHolder);
        holder.vPhotoHolder = (LinearLayout)v.findViewById(R.id.vPhotoHolder);
        holder.vSmileHolder = (LinearLayout)v.findViewById(R.id.vSmileHolder);
        holder.tvUser = (TextView)v.findViewById(R.id.tvAuthor);
        holder.tvText = (TextView)v.findViewById(R.id.tvText);
        holder.tvTime = (TextView)v.findViewById(R.id.tvTime);
        holder.ivPhoto = (CacheableImageView)v.findViewById(R.id.ivPhoto);
        holder.ivSmile = (ContentView)v.findViewById(R.id.ivSmile);
        holder.ivUserStatus = (CacheableImageView)v.findViewById(R.id.ivUserStatus);
        holder.ivMessageStatus = (CacheableImageView)v.findViewById(R.id.ivMessageStatus);
        holder.ivAvatar = (CacheableImageView)v.findViewById(R.id.ivAvatar);
        holder.ivFullScreen = (CacheableImageView)v.findViewById(R.id.ivFullScreen);
        holder.ivDownload = (CacheableImageView)v.findViewById(R.id.ivDownload);

        // Default icons loaded once per inflated row; setMessageStatus later swaps the status icon
        // for each message.
        imageLoader.loadImage(getContext().getResources(), R.drawable.ic_dlg_user_online, holder.ivUserStatus);
        imageLoader.loadImage(getContext().getResources(), R.drawable.ic_message_sending, holder.ivMessageStatus);
        imageLoader.loadImage(getContext().getResources(), R.drawable.ic_full_screen, holder.ivFullScreen);
        imageLoader.loadImage(getContext().getResources(), R.drawable.ic_download, holder.ivDownload);

        holder.tvUser.setTypeface(Storage.instance.getTypefaceHelvetica());
        holder.tvText.setTypeface(Storage.instance.getTypefaceHelvetica());
        holder.tvTime.setTypeface(Storage.instance.getTypefaceHelvetica());

        // Needed so the link spans that Linkify adds in updateTextView respond to taps.
        holder.tvText.setMovementMethod(LinkMovementMethod.getInstance());

        View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing for a view whose tag was never set, for example on a row whose
                // header has never been bound.
                if (buttonClickListener != null && v.getTag() != null) {
                    buttonClickListener.onUserClick((Long)v.getTag());
                }
            }
        };

        holder.ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The tag holds the photo URL set by updateImageView.
                String photoUrl = (String)clicked.getTag();
                downloadImage(photoUrl);
            }
        });

        holder.ivFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = (String)v.getTag();
                openFile(url);
            }
        });

        holder.tvUser.setOnClickListener(userClickListener);
        holder.ivAvatar.setOnClickListener(userClickListener);

        final LinearLayout ly = holder.vPhotoHolder;
        // Once laid out, re-add the photo as a square matching the holder's width.
        holder.vParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ((View)ly.getParent()).getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int w = ly.getWidth();
                // Width is 0 when the holder has not been measured, for example while it is GONE;
                // the fallback then uses the display width minus dpToPx(69).
                if (w == 0) {
                    w = DisplayUtils.instance.getDisplayWidthPx() - (int)DisplayUtils.instance.dpToPx(30 + 15 + 24);
                }

                // Re-adding the first child with explicit w by w layout params makes it square;
                // any other children of the holder are dropped by removeAllViews.
                View child = (View) ly.getChildAt(0);
                ly.removeAllViews();
                ly.addView(child, w, w);
            }
        });


        v.setTag(holder);
        return v;
    }

    /**
     * Hides the smile and photo parts and clears the photo view, so a row recycled from an image
     * message keeps neither its bitmap nor its URL tag. Smiley codes become image spans first, and
     * web URLs are then linkified on the same Spannable.
     */
    private void updateTextView(ViewHolder holder, DialogMessage item, boolean needBottomBlock) {
        holder.tvText.setVisibility(View.VISIBLE);
        SmileyParser parser = SmileyParser.getInstance();
        Spannable linkedText = parser.addSmileySpans(item.text);
        Linkify.addLinks(linkedText, Linkify.WEB_URLS);
        holder.tvText.setText(linkedText);

        holder.vSmileHolder.setVisibility(View.GONE);

        holder.vPhotoHolder.setVisibility(View.GONE);

        holder.ivDownload.setVisibility(View.GONE);
        holder.ivFullScreen.setVisibility(View.GONE);

        holder.ivPhoto.setTag(null);
        holder.ivPhoto.setBackgroundDrawable(null);
        holder.ivPhoto.setImageBitmap(null);

        holder.tvText.setVisibility(View.VISIBLE);

        // The text spacer closes a block only when the next row is not grouped with this one.
        holder.tvTextBottomHolder.setVisibility(needBottomBlock ? View.VISIBLE : View.GONE);
        holder.tvImageBottomHolder.setVisibility(View.GONE);
        holder.vPhotoHolder.setVisibility(View.GONE);

    }

    /**
     * Gets the picture URL for item.text from SmileyParser and loads it as content into the
     * ContentView with the shared smile options. The photo parts are hidden and cleared as for
     * text rows.
     */
    private void updateSmileView(ViewHolder holder, DialogMessage item, boolean needBottomBlock) {
        holder.vSmileHolder.setVisibility(View.VISIBLE);
        holder.vPhotoHolder.setVisibility(View.GONE);

        holder.tvTextBottomHolder.setVisibility(View.GONE);
        holder.ivSmile.setVisibility(View.VISIBLE);
        holder.tvImageBottomHolder.setVisibility(needBottomBlock ? View.VISIBLE : View.GONE);

        holder.tvText.setVisibility(View.GONE);

        holder.ivDownload.setVisibility(View.GONE);
        holder.ivFullScreen.setVisibility(View.GONE);

        holder.ivPhoto.setTag(null);
        holder.ivPhoto.setBackgroundDrawable(null);

        SmileyParser parser = SmileyParser.getInstance();
        String url = parser.getSmileUrl(item.text);

        ContentLoadTask.Builder<CacheableComposeContent> builder = LoadContentTaskFactory.createTaskBuilder(getContext(), url);
        builder.setView(holder.ivSmile);
        builder.setOptions(Storage.instance.smileImageOptions);
        imageLoader.loadContent(builder.build());
    }

    /**
     * Shows the photo with its download and full-screen buttons. All three views get the message
     * URL as their tag so that the click listeners from createView can act on it.
     */
    private void updateImageView(ViewHolder holder, DialogMessage item, boolean needBottomBlock) {
        holder.vSmileHolder.setVisibility(View.GONE);

        holder.tvTextBottomHolder.setVisibility(View.GONE);
        holder.vPhotoHolder.setVisibility(View.VISIBLE);
        holder.ivPhoto.setVisibility(View.VISIBLE);
        holder.tvImageBottomHolder.setVisibility(needBottomBlock ? View.VISIBLE : View.GONE);

        holder.tvText.setVisibility(View.GONE);

        holder.ivDownload.setVisibility(View.VISIBLE);
        holder.ivFullScreen.setVisibility(View.VISIBLE);

        if (item.url != null) {
            holder.ivDownload.setTag(item.url);
            holder.ivFullScreen.setTag(item.url);
            holder.ivPhoto.setTag(item.url);
            imageLoader.loadImage(item.url, holder.ivPhoto, photoImageOptions);
        } else {
            // Without a URL the photo view is emptied, so no recycled bitmap is shown.
            holder.ivPhoto.setTag(null);
            holder.ivPhoto.setBackgroundDrawable(null);
            holder.ivPhoto.setImageBitmap(null);
        }
    }

    // state: 1 = sending, 2 = sent, 3 = not sent
    private void setMessageStatus(final int state, ViewHolder holder) {
        // Any state outside 1 to 3, such as 0, hides the icon.
        switch(state) {
            case 1: {
                        holder.ivMessageStatus.setVisibility(View.VISIBLE);
                        imageLoader.loadImage(getContext().getResources(), R.drawable.ic_message_sending, holder.ivMessageStatus);
                    }
                    break;
            case 2: {
                        holder.ivMessageStatus.setVisibility(View.VISIBLE);
                        imageLoader.loadImage(getContext().getResources(), R.drawable.ic_message_sent, holder.ivMessageStatus);
                    }
                    break;
            case 3: {
                    holder.ivMessageStatus.setVisibility(View.VISIBLE);
                    imageLoader.loadImage(getContext().getResources(), R.drawable.ic_message_not_sent, holder.ivMessageStatus);
                    }
                    break;
            default:{
                        holder.ivMessageStatus.setVisibility(View.GONE);
                    }
                    break;
        }
    }

    /**
     * Saves the photo in a fixed folder on external storage, named after System.currentTimeMillis
     * with a .jpg suffix. The dialog must be stored in mProgressDialog before saveImage, because
     * SaveListener reads that field when its callbacks run; a later download replaces it.
     */
    protected void downloadImage(String photoUrl) {
        File dstDir = new File(Environment.getExternalStorageDirectory().toString(), "/PelnoNex/");
        if (!dstDir.isDirectory()) {
            dstDir.mkdirs();
        }
        String dstPath = new File(dstDir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
        SaveListener listener = new SaveListener(dstPath);

        mProgressDialog = Dialogs.getSavePhotoDialog(getContext());

        imageLoader.saveImage(photoUrl, dstPath, listener);
    }

    /**
     * Starts the full-screen viewer with the URL as an extra and no transition animation. Any
     * exception, such as the context not being an Activity, is logged rather than thrown.
     */
    private void openFile(String path) {
        Log.d(getClass().getName(), "openFile " + path);
        try {
            Activity activity = (Activity)getContext();
            Intent intent = new Intent(getContext(), FullImageViewActivity.class);
            intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_URL", path);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            WHPLog.w(TAG, "", e);
        }
    }

    /**
     * Updates one row's status icon without rebinding. position is a displayed position, and
     * subtracting the first visible position gives the child index: first visible 10 and position
     * 12 give child 2. Off-screen positions give a null child and are skipped, and so are gift
     * rows, whose tag is not a ViewHolder.
     */
    public void notifyMessageStatusInvalidated(ListView lv, int position, int state) {
        Log.v(TAG, "notifyMessageStatusInvalidated");

        int firstVisiblePos = lv.getFirstVisiblePosition();

        if (firstVisiblePos >= 0 && getCount() > 0) {
            View view = (View)lv.getChildAt(position - firstVisiblePos);

            if (view != null && view.getTag() instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder)view.getTag();
                if (holder != null) {
                    setMessageStatus(state, holder);
                    holder.ivMessageStatus.invalidate();
                }
            }
        }
    }

    /**
     * Rechecks the online dot on every row on screen. Only dots that are visible now are checked,
     * so this can hide a dot but never shows a hidden one; those change on the next getView.
     */
    public void notifyUserOnlineStatusInvalidated(ListView lv) {
        Log.v(TAG, "notifyUserOnlineStatusInvalidated");
        int childCount = lv.getChildCount();

        View view;

        for (int i = 0; i < childCount; i++){
            view = (View)lv.getChildAt(i);

            if (view != null && view.getTag() instanceof DialogMessageAdapter.ViewHolder) {

                final DialogMessageAdapter.ViewHolder holder = (DialogMessageAdapter.ViewHolder)view.getTag();

                if (holder != null && holder.ivUserStatus.getTag() != null && holder.ivUserStatus.getVisibility() == View.VISIBLE) {
                    long userId = (Long)holder.ivUserStatus.getTag();
                    holder.ivUserStatus.setVisibility(Storage.instance.isUserOnline(userId) ? View.VISIBLE : View.GONE);
                    holder.ivUserStatus.invalidate();
                }
            }
        }
    }


    /**
     * Keeps the destination path so its callbacks can have the saved file scanned and check that
     * it exists. As an inner class it uses the adapter's mProgressDialog and context.
     */
    class SaveListener implements ImageLoader.OnImageSavedListener {
        private Animation fadeIn;
        private Animation trans;
        private String dstPath;


        public SaveListener (String dstPath) {
            this.dstPath = dstPath;
        }

        @Override
        public void onPreExecute() {
            // The phone image drops in from 100 px above over 600 ms. When it lands, the text is
            // made visible and fades in over 400 ms, and fill-after keeps it opaque.
            fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(400);
            fadeIn.setFillAfter(true);

            trans = new TranslateAnimation(0, 0, -100, 0);
            trans.setDuration(600);
            trans.setInterpolator(new AccelerateInterpolator(1.0f));
            trans.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    TextView iv = (TextView)mProgressDialog.findViewById(R.id.ivText);
                    iv.setVisibility(View.VISIBLE);
                    iv.startAnimation(fadeIn);
                }
            });

            ImageView iv = (ImageView)mProgressDialog.findViewById(R.id.ivPhone);
            iv.startAnimation(trans);
            mProgressDialog.show();
        }

        @Override
        public void doInBackgroundAfterSave() {
            // Registers the new file with the system media scanner so that other apps can list it,
            // passing no MIME type and no completion callback. The following sleep holds the
            // thread running this callback for one second.
            MediaScannerConnection.scanFile(Storage.instance.getContext(), new String[]{dstPath}, null, null);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                WHPLog.w(TAG, "", e);
            }
        }

        @Override
        public void onImageSaved(boolean result) {
            try {
                // Any exception from dismissing is ignored, so the result check below still runs.
                mProgressDialog.dismiss();
            } catch (Exception e) {}

            File f = new File(dstPath);

            // Success needs both a true result from the loader and the file on disk; otherwise a
            // short toast reports the failure.
            if (!result || !f.exists()) {
                Toast.makeText(getContext(), R.string.cannot_save_photo, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
