/*
 * Lists social networks and converts each to a string key, display name, localized name, short
 * code or auth provider id, and back again. UNKNOWN and LINKED_IN have no mapping in any
 * converter: they get the fallback strings, and getShortName and getAuthProvider throw for them.
 */
package com.pelnonex.service.data;

import android.content.res.Resources;

import com.pelnonex.R;

public enum SocialType {

    UNKNOWN,
	FACEBOOK,
	TWITTER,
    LINKED_IN,
    VKONTAKTE;

    public String stringValue() {
        if (equals(FACEBOOK)) {
            return "facebook";
        } else if (equals(TWITTER)) {
            return "twitter";
        } else if (equals(VKONTAKTE)) {
            return "vk";
        }
        return "unknown";
    }

	public String getTypeName() {
		if (equals(FACEBOOK)) {
			return "Facebook";
		} else if (equals(TWITTER)) {
			return "Twitter";
        } else if (equals(VKONTAKTE)) {
            return "Vkontakte";
		}
		return "Unknown";
	}

    public String getLocalizedName(Resources resources) {
        if (equals(FACEBOOK)) {
            return resources.getString(R.string.facebook);
        } else if (equals(TWITTER)) {
            return resources.getString(R.string.twitter);
        } else if (equals(VKONTAKTE)) {
            return resources.getString(R.string.vkontakte);
        }
        return "";
    }

	public String getShortName() {
		if (equals(FACEBOOK)) {
			return "fb";
		} else if (equals(TWITTER)) {
			return "tw";
        } else if (equals(VKONTAKTE)) {
            return "vk";
		}
		throw new UnsupportedOperationException("There is no short name for type: " + this);
	}

	public int getAuthProvider() {
		switch(this) {
			case TWITTER:
				return 1;
			case FACEBOOK:
				return 2;
            case VKONTAKTE:
                return 3;
		}
		throw new UnsupportedOperationException("There is no auth provider for type: " + this);
	}

	/**
	 * Inverse of getAuthProvider: 1, 2 and 3 give TWITTER, FACEBOOK and VKONTAKTE, and any other
	 * number throws.
	 */
	public static SocialType valueOfByAuthProvider(int provider) {
		switch(provider) {
			case 2:
				return FACEBOOK;
			case 1:
				return TWITTER;
            case 3:
                return VKONTAKTE;
		}
		throw new UnsupportedOperationException("There is no SocialType for auth provider: " + provider);
	}

    /**
     * Returns the ordinal, so UNKNOWN is 0 and VKONTAKTE is 4, and reordering constants changes
     * every value. The numbering is unlike getAuthProvider, where TWITTER is 1, not 2.
     */
    public int intValue() {
        return ordinal();
    }

    /**
     * Inverse of stringValue for the three mapped networks; any other string, including null and
     * "unknown", gives UNKNOWN.
     */
    public static SocialType fromStringValue(String stringValue) {
        if (FACEBOOK.stringValue().equals(stringValue)) {
            return FACEBOOK;
        }
        if (TWITTER.stringValue().equals(stringValue)) {
            return TWITTER;
        }
        if (VKONTAKTE.stringValue().equals(stringValue)) {
            return VKONTAKTE;
        }
        return UNKNOWN;
    }

    public static int count() {
        return values().length;
    }

}
