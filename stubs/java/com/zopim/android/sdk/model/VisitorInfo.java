package com.zopim.android.sdk.model;

/** Stand-in for the Zopim chat SDK 1.x: the visitor's name and email. */
public class VisitorInfo {

    private final String mName;
    private final String mEmail;

    private VisitorInfo(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    /** Collects the fields of a {@link VisitorInfo}. */
    public static class Builder {

        private String mName;
        private String mEmail;

        public Builder name(String name) {
            mName = name;
            return this;
        }

        public Builder email(String email) {
            mEmail = email;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(mName, mEmail);
        }
    }
}
