/*
 * Maps each notification event to an EventController that pairs an icon, a coloured background and
 * a text setter. getEventController first derives an extended type from the event's type and from
 * fields. It looks that type up in a sparse array and, if nothing is found there, builds a
 * controller through the switch in createEventController. Each text setter fills a title and a
 * subtitle TextView: SimpleTextSetter.setText captures the view's Resources, asks its subclass for
 * both texts, and hides the title when it is empty. Types with no case give a null controller, so
 * callers must handle null.
 */
package com.pelnonex.controllers;

import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.utils.TagsHelper;

public class EventControllerFactory {
	/**
	 * Added to types 13 and 15 to form the enter types: 13 + 1000 equals EXTRA_TYPE_POPULAR_ENTER
	 * and 15 + 1000 equals EXTRA_TYPE_DAILY_ENTER, so these three constants must stay in step.
	 */
	private final static int EXTRA_TYPE_ADDITION = 1000;
	private final static int EXTRA_TYPE_POPULAR_ENTER = 1013;
    private final static int EXTRA_TYPE_DAILY_ENTER = 1015;

	/**
	 * Keyed by the extended type from getExtraType, not by the raw event type.
	 */
	private static SparseArray<EventController> mEventControllers = new SparseArray<EventController>();

	public static EventController getEventController(EventObject event) {
		int type = getExtraType(event);
		// SparseArray.get returns null for a missing key, which sends the lookup on to
		// createEventController.
		EventController ec = mEventControllers.get(type);
		if (null == ec) {
			ec = createEventController(type);
		}
		// May be null when the type matches no case in createEventController.
		return ec;
	}

	// Popular/daily "up" events coming from position 0 mean entering the list and get their own type
	private static int getExtraType(EventObject event) {
		int type;
		// For example, type 13 with from 0 gives 1013 (popular enter), and type 13 with from 4
		// stays 13 (popular up). Any other type, such as 14, passes through unchanged whatever its
		// from value.
		switch (event.type) {
		case 13:
        case 15:
			if (0 == event.from) {
				type = event.type + EXTRA_TYPE_ADDITION;
			} else {
				type = event.type;
			}
			break;
		default:
			type = event.type;
		}
		return type;
	}

	private static EventController createEventController(int extraType) {
		EventController ec;
		// Cases cover raw types 1, 2, 3, 5, 6 and 8 to 18, plus the two extended enter types. Raw
		// types 4 and 7, like any other unlisted value, fall to default.
		switch (extraType) {
		case 1:
			ec = new EventController(R.drawable.ic_notification_like, R.drawable.bg_notification_red,
                    new EventLikeTextSetter());
            break;
		case 2:
			ec = new EventController(R.drawable.ic_notification_comment, R.drawable.bg_notification_turquoise,
                    new EventCommentTextSetter());
            break;
		case 8:
			ec = new EventController(R.drawable.ic_notification_mention, R.drawable.bg_notification_turquoise,
                    new EventTaggedYouTextSetter());
            break;
		case 9:
            ec = new EventController(R.drawable.ic_notification_mention, R.drawable.bg_notification_turquoise,
                    new EventMentionedYouTextSetter());
            break;
		case 11:
			ec = new EventController(R.drawable.ic_notification_decline, R.drawable.bg_notification_red,
                    new EventVoteMinusTextSetter());
            break;
		case 10:
			ec = new EventController(R.drawable.ic_notification_approve, R.drawable.bg_notification_green,
                    new EventVotePlusTextSetter());
            break;
		case 12:
			ec = new EventController(R.drawable.ic_notification_tribunal, R.drawable.bg_notification_blue,
                    new EventVerdictTextSetter());
            break;
		case 13:
			ec = new EventController(R.drawable.ic_notification_up, R.drawable.bg_notification_green,
                    new EventPopularUpTextSetter());
            break;
		case 14:
			ec = new EventController(R.drawable.ic_notification_down, R.drawable.bg_notification_red,
                    new EventPopularDownTextSetter());
            break;
        case 15:
            ec = new EventController(R.drawable.ic_notification_up, R.drawable.bg_notification_green,
                    new EventDailyUpTextSetter());
            break;
        case 16:
            ec = new EventController(R.drawable.ic_notification_down, R.drawable.bg_notification_red,
                    new EventDailyDownTextSetter());
            break;
		case 17:
			ec = new EventController(R.drawable.ic_notification_popular, R.drawable.bg_notification_blue,
                    new EventPopularResultTextSetter());
            break;
        case 18:
            ec = new EventController(R.drawable.ic_notification_daily, R.drawable.bg_notification_blue,
                    new EventDailyResultTextSetter());
            break;
        case 3:
            ec = new EventController(R.drawable.ic_notification_follower, R.drawable.bg_notification_turquoise,
                    new EventFollowTextSetter());
            break;
		// Reached only through getExtraType, for type 13 events whose from is 0.
		case EXTRA_TYPE_POPULAR_ENTER:
			ec = new EventController(R.drawable.ic_notification_popular, R.drawable.bg_notification_blue,
                    new EventPopularEnterTextSetter());
            break;
        case EXTRA_TYPE_DAILY_ENTER:
            ec = new EventController(R.drawable.ic_notification_daily, R.drawable.bg_notification_blue,
                    new EventDailyEnterTextSetter());
            break;
        case 6:
            ec = new EventController(R.drawable.ic_notification_message, R.drawable.bg_notification_turquoise,
                    new EventMessageTextSetter());
            break;
		case 5:
			ec = new EventController(R.drawable.ic_notification_comment, R.drawable.bg_notification_turquoise,
                    new EventReplyTextSetter());
            break;
		default:
			// This null flows back unchanged to the caller of getEventController.
			ec = null;
		}
		return ec;
	}

	/**
	 * Subclasses supply only getTitle and getSubtitle, and format their text through the getString
	 * helpers, which resolve against the Resources captured in setText.
	 */
	private static abstract class SimpleTextSetter implements EventController.TextSetter {
		/**
		 * Reassigned on each setText call and read by the getString helpers. It is null until the
		 * first setText, which is fine here because getTitle and getSubtitle are only called from
		 * setText.
		 */
		private Resources res;

		@Override
		public void setText(TextView tvTitle, TextView tvSubtitle,
				EventObject event) {
			// Must come before getTitle and getSubtitle, since both may format strings through
			// this field.
			res = tvTitle.getResources();
			CharSequence title = getTitle(event);
			CharSequence subtitle = getSubtitle(event);
			// With no title the subtitle may wrap over several lines; with a title it is held to a
			// single line.
			if (TextUtils.isEmpty(title)) {
				tvTitle.setVisibility(View.GONE);
				tvSubtitle.setSingleLine(false);
			} else {
				tvTitle.setVisibility(View.VISIBLE);
				tvSubtitle.setSingleLine(true);
			}
			// Runs even for a null title, so the title view never keeps text from an earlier call
			// on the same view.
			tvTitle.setText(title);
			tvSubtitle.setText(subtitle);
		}

		public abstract CharSequence getTitle(EventObject event);

		public abstract CharSequence getSubtitle(EventObject event);

		public Resources getResources() {
			return res;
		}

		public String getString(int res) {
			return getResources().getString(res);
		}

		/**
		 * The varargs go on to Resources.getString as format arguments for the string's
		 * placeholders.
		 */
		public String getString(int res, Object... donors) {
			return getResources().getString(res, donors);
		}
	}
	
	/**
	 * Base for events whose whole message sits in the subtitle. The null title hides the title
	 * view and lets the subtitle wrap.
	 */
	private static abstract class NullTitleTextSetter extends SimpleTextSetter {
        @Override
		public CharSequence getTitle(EventObject event) {
			return null;
		}
    }

	private static class EventPopularDownTextSetter extends NullTitleTextSetter {
        @Override
		public CharSequence getSubtitle(EventObject event) {
			// event.from and event.to fill the first and second format arguments, in that order.
			return getString(R.string.event_popular_down, event.from, event.to);
		}
    }
	
	private static class EventDailyDownTextSetter extends NullTitleTextSetter {
        @Override
        public CharSequence getSubtitle(EventObject event) {
            return getString(R.string.event_daily_down, event.from, event.to);
        }
    }
	
	private static class EventPopularUpTextSetter extends NullTitleTextSetter {
        @Override
		public CharSequence getSubtitle(EventObject event) {
			return getString(R.string.event_popular_up, event.from, event.to);
		}
    }

    private static class EventDailyUpTextSetter extends NullTitleTextSetter {
        @Override
        public CharSequence getSubtitle(EventObject event) {
            return getString(R.string.event_daily_up, event.from, event.to);
        }
    }
	
	private static class EventPopularEnterTextSetter extends
			NullTitleTextSetter {
        @Override
		public CharSequence getSubtitle(EventObject event) {
			// Only to is formatted. For this type from is always 0, because getExtraType routes
			// only from-0 events here.
			return getString(R.string.event_popular_enter, event.to);
		}
    }

    private static class EventDailyEnterTextSetter extends NullTitleTextSetter {
        @Override
        public CharSequence getSubtitle(EventObject event) {
            return getString(R.string.event_daily_enter, event.to);
        }
    }
	
	private static class EventPopularResultTextSetter extends
			NullTitleTextSetter {
        @Override
		public CharSequence getSubtitle(EventObject event) {
			return getString(R.string.event_popular_result, event.to);
		}
    }
	
	private static class EventDailyResultTextSetter extends
	        NullTitleTextSetter {
        @Override
        public CharSequence getSubtitle(EventObject event) {
            return getString(R.string.event_daily_result, event.to);
        }
    }

	private static class EventVerdictTextSetter extends SimpleTextSetter {
        @Override
		public CharSequence getTitle(EventObject event) {
			return getString(R.string.event_verdict);
		}

        @Override
		public CharSequence getSubtitle(EventObject event) {
			return getString(R.string.event_verdict2);
		}
    }

	private static class EventVoteMinusTextSetter extends
			SimpleTextSetter {
        @Override
		public CharSequence getTitle(EventObject event) {
			return getString(R.string.event_rejected);
		}

        @Override
		public CharSequence getSubtitle(EventObject event) {
			// Formats the voting user's name, so event.user must be non-null for this type or a
			// NullPointerException is thrown.
			return getString(R.string.event_by_user, event.user.name);
		}
    }

	private static class EventVotePlusTextSetter extends SimpleTextSetter {
        @Override
		public CharSequence getTitle(EventObject event) {
			return getString(R.string.event_approved);
		}

        @Override
		public CharSequence getSubtitle(EventObject event) {
			return getString(R.string.event_by_user, event.user.name);
		}
    }

    private static class EventTaggedYouTextSetter extends SimpleTextSetter {
        @Override
        public CharSequence getTitle(EventObject event) {
            // The user name is parsed as HTML, so markup in it is rendered as styled text and
            // entities are decoded.
            return Html.fromHtml(event.user.name);
        }

        @Override
        public CharSequence getSubtitle(EventObject event) {
            // The formatted string is trimmed of leading and trailing whitespace before it is
            // shown.
            return getString(R.string.event_tagged, "").trim();
        }
    }

    private static class EventMentionedYouTextSetter extends SimpleTextSetter {
        @Override
        public CharSequence getTitle(EventObject event) {
            return Html.fromHtml(event.user.name);
        }

        @Override
        public CharSequence getSubtitle(EventObject event) {
            return getString(R.string.event_mentioned, "").trim();
        }
    }
	
	private static class EventReplyTextSetter extends SimpleTextSetter {
        @Override
		public CharSequence getTitle(EventObject event) {
			return Html.fromHtml(event.user.name);
		}

        @Override
		public CharSequence getSubtitle(EventObject event) {
			String subtitle;
			// A case-insensitive match on valType picks the smile string and ignores val;
			// otherwise event.val is the first format argument. Unlike EventCommentTextSetter,
			// this path does no mention processing.
			if ("smile".equalsIgnoreCase(event.valType))
				subtitle = getString(R.string.event_smile, "");
			else
				subtitle = getString(R.string.event_replied, event.val, "");
			return subtitle;
		}
    }

	private static class EventLikeTextSetter extends SimpleTextSetter {
        @Override
		public CharSequence getTitle(EventObject event) {
			return Html.fromHtml(event.user.name);
		}

        @Override
		public CharSequence getSubtitle(EventObject event) {
			// Like and follow subtitles are fixed strings that use no event data; only the title
			// varies.
			return getString(R.string.event_liked);
		}
    }

    private static class EventFollowTextSetter extends SimpleTextSetter {
        @Override
        public CharSequence getTitle(EventObject event) {
            return Html.fromHtml(event.user.name);
        }

        @Override
        public CharSequence getSubtitle(EventObject event) {
            return getString(R.string.event_follow);
        }
    }
	
	private static class EventCommentTextSetter extends SimpleTextSetter {
        @Override
		public CharSequence getTitle(EventObject event) {
			return Html.fromHtml(event.user.name);
		}

        @Override
		public CharSequence getSubtitle(EventObject event) {
			CharSequence subtitle;
			if ("smile".equalsIgnoreCase(event.valType))
				subtitle = getString(R.string.event_smile, "");
			else {
				// The formatted text is wrapped in a SpannableStringBuilder so
				// TagsHelper.replaceMentions can work on it, and its result replaces the plain
				// string.
				subtitle = getString(R.string.event_comment, event.val, "");
				subtitle = TagsHelper.replaceMentions(
						new SpannableStringBuilder(subtitle), -1);
			}
			return subtitle;
		}
    }
	
	private static class EventMessageTextSetter extends SimpleTextSetter {
		@Override
		public CharSequence getTitle(EventObject event) {
			return Html.fromHtml(event.user.name);
		}

        @Override
		public CharSequence getSubtitle(EventObject event) {
			// A null or empty val gives a null subtitle, which clears the subtitle view. This
			// check comes before the valType test, so even a smile message with an empty val shows
			// nothing.
			if (TextUtils.isEmpty(event.val))
				return null;
			else if ("smile".equalsIgnoreCase(event.valType))
				return getString(R.string.event_smile, "");
			else
				return getString(R.string.event_message, event.val);
		}
    }
}
