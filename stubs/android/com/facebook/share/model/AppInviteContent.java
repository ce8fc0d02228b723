// Stand-in for the Facebook SDK (a sign-in service that can't run here): the content of an app invite.
package com.facebook.share.model;

public final class AppInviteContent {

    private final String mApplinkUrl;
    private final String mPreviewImageUrl;

    private AppInviteContent(Builder builder) {
        mApplinkUrl = builder.mApplinkUrl;
        mPreviewImageUrl = builder.mPreviewImageUrl;
    }

    public static class Builder {

        private String mApplinkUrl;
        private String mPreviewImageUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            mApplinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            mPreviewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
