package com.zendesk.sdk.model.access;

/** Stand-in for the Zendesk Support SDK 1.x: an identity made of a name and an email. */
public class AnonymousIdentity implements Identity {

    private final String mName;
    private final String mEmail;

    private AnonymousIdentity(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    /** Collects the name and email of an {@link AnonymousIdentity}. */
    public static class Builder {

        private String mName;
        private String mEmail;

        public Builder withNameIdentifier(String name) {
            mName = name;
            return this;
        }

        public Builder withEmailIdentifier(String email) {
            mEmail = email;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(mName, mEmail);
        }
    }
}
