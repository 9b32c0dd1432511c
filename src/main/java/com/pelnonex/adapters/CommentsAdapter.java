/*
 * Binds comments into list rows, where a placeholder entry whose id is WAIT_OBJECT is shown as a
 * loading-more row. getView builds a CommentViewHolder once per recycled row and then resets and
 * fills it on every call: a box background chosen from the next row's type, the author avatar and
 * name, an optional glimmer on the name, either a smiley image or text with smiley spans, and a
 * formatted time. Author taps reach UserClickListener through the UserObject stored in the tapped
 * view's tag. positionsMap records the position last bound to each row view, for getPosition.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.SmileyParser;
import com.pelnonex.Storage;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.loader.LoadContentTaskFactory;
import com.pelnonex.service.data.CommentObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.Glim.GlimmerAnimations;
import com.pelnonex.view.content.CacheableComposeContent;

import java.util.HashMap;
import java.util.List;

public class CommentsAdapter extends ArrayAdapter<CommentObject> {
    /**
     * Equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list never passes placeholder rows back as
     * convertView and each one is inflated anew.
     */
    public static final int WAIT_OBJECT = -1;
    private final List<CommentObject> objects;
    private final LayoutInflater inflater;
    UserClickListener userClickListener;
    /**
     * Every getView call overwrites these two fields, so they only describe the row bound last.
     */
    CommentObject commentObject;
    CommentViewHolder viewHolder;
    /**
     * Maps each row view to the position it was last bound to; a recycled view overwrites its own
     * entry, so the entry follows the row's current position.
     */
    private HashMap<View, Integer> positionsMap = new HashMap<View, Integer>();
    private ImageLoader imageLoader;
    int defaultUserNameColor = 0;
    private AdapterScrollDetector scrollDetector;

    public CommentsAdapter(Activity context, LayoutInflater inflater, List<CommentObject> objects, UserClickListener userClickListener, AdapterScrollDetector scrollDetector) {
        super(context.getApplicationContext(), R.layout.subscribers_item, objects);
        imageLoader = ImageLoader.getWrappedInstance(context);
        this.inflater = inflater;
        this.objects = objects;
        this.userClickListener = userClickListener;
        this.scrollDetector = scrollDetector;
        // Base name color that a glimmer effect starts from and that stopping the effect restores.
        this.defaultUserNameColor = context.getResources().getColor(R.color.red_author_text);
    }

    @Override
    public int getItemViewType(int position) {
        CommentObject commentObject = objects.get(position);
        // A null entry counts as an ordinary comment row of type 0.
        return commentObject != null && commentObject.id == WAIT_OBJECT ? WAIT_OBJECT : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        commentObject = objects.get(position);
        int nType = getItemViewType(position);
        View view;
        if (nType == WAIT_OBJECT) {
            view = inflater.inflate(R.layout.list_loading_more, null);
        } else {
            // Only a view that carries a holder tag is reused; any other view is replaced by a
            // freshly inflated comment_item.
            if (convertView != null && convertView.getTag()!=null) {
                viewHolder = (CommentViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.comment_item, null);
                viewHolder = new CommentViewHolder();
                viewHolder.tvUser = (TextView) convertView.findViewById(R.id.tvAuthor);
                viewHolder.tvText = (TextView) convertView.findViewById(R.id.tvText);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                viewHolder.ivPhoto = (CacheableImageView) convertView.findViewById(R.id.ivAvatar);
                viewHolder.ivSmile = (ContentView) convertView.findViewById(R.id.ivSmile);
                viewHolder.rowContent = convertView.findViewById(R.id.move_del_row);
                viewHolder.rowContentDelimiter =  convertView.findViewById(R.id.row_content_delimiter);
                viewHolder.rowContentDelimiter2 = convertView.findViewById(R.id.row_content_space);
                viewHolder.rowContentDelimiter3 = convertView.findViewById(R.id.row_content_space2);
                viewHolder.tvUser.setTypeface(Storage.instance.getTypefaceHelvetica());
                viewHolder.tvText.setTypeface(Storage.instance.getTypefaceHelvetica());
                viewHolder.tvTime.setTypeface(Storage.instance.getTypefaceHelvetica());

                // One listener per row serves every comment later shown in that row, because it
                // reads the UserObject from the tapped view's tag, which each bind rewrites.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null) {
                            userClickListener.onUserClick((UserObject) v.getTag());
                        }
                    }
                };

                viewHolder.tvUser.setOnClickListener(clickListener);
                viewHolder.ivPhoto.setOnClickListener(clickListener);

                convertView.setTag(viewHolder);
            }
            // The delimiters are hidden first because a recycled row may still show them from its
            // previous position.
            viewHolder.rowContentDelimiter.setVisibility(View.GONE);
            viewHolder.rowContentDelimiter2.setVisibility(View.GONE);
            viewHolder.rowContentDelimiter3.setVisibility(View.GONE);
            // Backgrounds draw boxes over runs of same-type rows. A first row followed by another
            // comment gets the top piece, and a middle row gets the center piece. The last row of
            // a run (end of list, or the next row is the placeholder) gets the bottom piece plus
            // delimiters, and a lone first row gets timeline_item_bg. Example: comments at 0 and 1
            // followed by a placeholder at 2 give top, then bottom with delimiters.
            if (position == 0) {
                if (position + 1 < this.getCount() && this.getItemViewType(position + 1) == nType)
                    viewHolder.rowContent.setBackgroundResource(R.drawable.box_item_bg_top_normal);
                else {
                    viewHolder.rowContent.setBackgroundResource(R.drawable.timeline_item_bg);

                    viewHolder.rowContentDelimiter.setVisibility(View.VISIBLE);
                    viewHolder.rowContentDelimiter2.setVisibility(View.VISIBLE);
                    viewHolder.rowContentDelimiter3.setVisibility(View.VISIBLE);
                }
            } else {
                if (position + 1 < this.getCount() && this.getItemViewType(position + 1) == nType)
                    viewHolder.rowContent.setBackgroundResource(R.drawable.box_item_bg_center_normal);
                else {
                    viewHolder.rowContent.setBackgroundResource(R.drawable.box_item_bg_bottom_normal);

                    viewHolder.rowContentDelimiter.setVisibility(View.VISIBLE);
                    viewHolder.rowContentDelimiter2.setVisibility(View.VISIBLE);
                    viewHolder.rowContentDelimiter3.setVisibility(View.VISIBLE);
                }
            }

            viewHolder.tvUser.setTag(commentObject.user);
            viewHolder.ivPhoto.setTag(commentObject.user);
            PhotoObject photo = commentObject.user.photo;
            // Falls back to the stub drawable when there is no photo or its 106 URL is empty, so
            // the avatar is replaced on every bind.
            if (photo != null && !TextUtils.isEmpty(photo.getPhotoUrl106()))
                imageLoader.loadImage(photo.getPhotoUrl106(), viewHolder.ivPhoto, Storage.instance.smallImageLoadingOptions);
            else
                imageLoader.loadImage(getContext().getResources(), R.drawable.subscr_photo_stub_n, viewHolder.ivPhoto);
            viewHolder.tvUser.setText(commentObject.user.name);
            // The stop branch resets a recycled TextView that may still be glimmering for its
            // previous user.
            if(commentObject.user.isAwesome())
                GlimmerAnimations.startTextViewGlimEffect(scrollDetector, viewHolder.tvUser, commentObject.user.awesomness, defaultUserNameColor);
            else
                GlimmerAnimations.stopTextViewGlimEffect(viewHolder.tvUser, defaultUserNameColor);          


            // Clearing the background and tag drops the previous comment's smiley before the new
            // load starts.
            viewHolder.ivSmile.setBackgroundDrawable(null);
            viewHolder.ivSmile.setTag(null);

            // A smiley comment hides the text and shows an image whose URL the parser derives from
            // the comment text.
            if (commentObject.isSmile()) {
                viewHolder.tvText.setVisibility(View.GONE);
                viewHolder.ivSmile.setVisibility(View.VISIBLE);
                SmileyParser parser = SmileyParser.getInstance();
                String smileUrl = parser.getSmallSmileUrl(commentObject.text);
                ContentLoadTask.Builder<CacheableComposeContent> builder = LoadContentTaskFactory.createTaskBuilder(getContext(), smileUrl);
                builder.setView(viewHolder.ivSmile);
                builder.setOptions(Storage.instance.smileImageOptions);
                imageLoader.loadContent(builder.build());
            } else {
                viewHolder.tvText.setVisibility(View.VISIBLE);
                viewHolder.ivSmile.setVisibility(View.GONE);
                SmileyParser parser = SmileyParser.getInstance();
                viewHolder.tvText.setText(parser.addSmileySpans(commentObject.text));
            }
            // date must be a decimal integer string; Integer.parseInt throws NumberFormatException
            // for anything else, including null.
            viewHolder.tvTime.setText(PelnoNexApplication.timestampToString(Integer.parseInt(commentObject.date), true));
            positionsMap.put(convertView, position);
            view = convertView;
        }
        return view;
    }

    /**
     * Returns -1 for views never bound as comment rows, such as placeholder rows.
     */
    public int getPosition(View view) {
        Integer position = positionsMap.get(view);
        return (position == null) ? -1 : position;
    }

    public interface UserClickListener {
        void onUserClick(UserObject userObject);
    }

    public interface ButtonClickListener {
        void onUserClick(int position);
    }

    /**
     * Child views of one comment_item row, looked up once and cached in the row's tag so recycled
     * rows skip findViewById.
     */
    private static class CommentViewHolder {
        public TextView tvUser;
        public TextView tvText;
        public TextView tvTime;
        public CacheableImageView ivPhoto;
        public ContentView ivSmile;
        public int position;
        public View rowContent;
        public View rowContentDelimiter;
        public View rowContentDelimiter2;
        public View rowContentDelimiter3;
    }
}
