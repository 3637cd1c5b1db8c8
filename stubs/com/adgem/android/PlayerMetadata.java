// Stand-in for the AdGem SDK's com.adgem.android.PlayerMetadata (the ad SDK cannot be had here).
package com.adgem.android;

/** The player the offer wall is shown for. */
public class PlayerMetadata {
    public final String id;
    public final String createdAt;

    private PlayerMetadata(String id, String createdAt) {
        this.id = id;
        this.createdAt = createdAt;
    }

    public static class Builder {
        private String id;
        private String createdAt;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder createdAt(String createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public PlayerMetadata build() {
            return new PlayerMetadata(id, createdAt);
        }
    }
}
