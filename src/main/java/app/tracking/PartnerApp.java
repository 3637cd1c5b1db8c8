/*
 * Mutable record of one promoted app, holding its install state, campaign and creative
 * identifiers, tracking URLs, usage and reward timing. Callers fill it through setters or the
 * public fields, and toBundle flattens every field into an Android Bundle under snake_case keys.
 * Identity in equals and hashCode rests on packageName, installClicked, the installed flag, the
 * click and view UUIDs, usage and lastRewardTime. Two instances that differ only in campaign,
 * URLs, app name or reward settings therefore compare equal.
 */
package app.tracking;

import android.os.Bundle;

import app.tracking.UsageCollector.Utils;

import io.privonor.sdk.BasePrivonorModel;

/**
 * Represents a tracked app.
 *
 * This class stores the data that are needed to track usage and install information of this app.
 */
public final class PartnerApp extends BasePrivonorModel {
    /**
     * Both names are public and also reachable through setters; packageName is the one equals and
     * hashCode rely on, and it must be set before either is called.
     */
    public String packageName, appName;
    public long installClicked;
    public boolean installed;
    /**
     * These two UUIDs take part in equals and may be null; the creative set and targeting group
     * UUIDs below are stored and bundled but play no part in equality.
     */
    public String clickUuid, viewUuid;
    public String creativeSetUuid, targetingGroupUuid;
    public String clickUrl, viewUrl;
    public String campaignUuid;
    public long usage;
    public long lastRewardTime;
    public int postInstallRewardCoins;
    public boolean hideEngagementNotif;
    public long installedAt;

    public String getCreativeSetUuid() {
        return creativeSetUuid;
    }

    public void setUsage(long usage) {
        this.usage = usage;
    }

    public void setCreativeSetUuid(String creativeSetUuid) {
        this.creativeSetUuid = creativeSetUuid;
    }

    public long getLastRewardTime() {
        return lastRewardTime;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPostInstallRewardCoins() {
        return postInstallRewardCoins;
    }

    public void setTargetingGroupUuid(String targetingGroupUuid) {
        this.targetingGroupUuid = targetingGroupUuid;
    }

    public String getAppName() {
        return appName;
    }

    public String getTargetingGroupUuid() {
        return targetingGroupUuid;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public long getUsage() {
        return usage;
    }

    public void setViewUuid(String viewUuid) {
        this.viewUuid = viewUuid;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public String getViewUuid() {
        return viewUuid;
    }

    public boolean isHideEngagementNotif() {
        return hideEngagementNotif;
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * An engage notification may invite the user back to the app: it is installed, rewards
     * playtime (no post-install reward) and its notifications are not hidden.
     */
    public boolean isEngageable() {
        // For example, an installed app with 50 post-install reward coins is not engageable even
        // when its notifications are shown.
        return installed && postInstallRewardCoins == 0 && !hideEngagementNotif;
    }

    /**
     * Capacity 16 matches the sixteen entries written below, so the map need not grow. Unlike
     * toString, the bundle includes appName, installedAt and hideEngagementNotif.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle(16);
        b.putString("package_name", packageName);
        b.putLong("install_clicked", installClicked);
        b.putBoolean("installed", installed);
        b.putString("click_uuid", clickUuid);
        b.putString("view_uuid", viewUuid);
        b.putString("creative_set_uuid", creativeSetUuid);
        b.putString("targeting_group_uuid", targetingGroupUuid);
        b.putString("click_url", clickUrl);
        b.putString("view_url", viewUrl);
        b.putString("campaign_uuid", campaignUuid);
        b.putLong("usage", usage);
        b.putLong("last_reward_time", lastRewardTime);
        b.putString("app_name", appName);
        b.putLong("installed_at", installedAt);
        b.putInt("post_install_reward_coins", postInstallRewardCoins);
        b.putBoolean("hide_engagement_notif", hideEngagementNotif);
        return b;
    }

    /**
     * Compares only seven fields, the same ones hashCode mixes, which keeps the two consistent;
     * campaign, creative, URLs, app name and reward settings are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Needs an exact class match rather than instanceof; since PartnerApp is final, no
        // subclass could pass anyway.
        if (PartnerApp.class != obj.getClass())
            return false;
        final PartnerApp other = (PartnerApp) obj;
        if (installClicked != other.installClicked)
            return false;
        if (installed != other.installed)
            return false;
        if (usage != other.usage)
            return false;
        if (lastRewardTime != other.lastRewardTime)
            return false;
        // Requires this instance's packageName to be non-null; a null other.packageName just
        // yields false.
        if (!packageName.equals(other.packageName))
            return false;
        // The UUIDs may be null, so they go through Utils.equalsNullable; this matches the
        // null-to-0 handling in hashCode.
        if (!Utils.equalsNullable(clickUuid, other.clickUuid))
            return false;
        if (!Utils.equalsNullable(viewUuid, other.viewUuid))
            return false;
        return true;
    }

    public String getCampaignUuid() {
        return campaignUuid;
    }

    @Override
    public int hashCode() {
        int result;
        // Like equals, this needs a non-null packageName, which seeds the standard 31-multiplier
        // chain.
        result = packageName.hashCode();
        // Folds the 64-bit long into an int by XORing its high and low halves, the same value
        // Long.hashCode gives. For example, 0x100000001 gives 0x100000000, which truncates to 0.
        result = (31 * result + (int) (installClicked ^ (installClicked >>> 32)));
        result = (31 * result + (installed ? 1 : 0));
        result = (31 * result + (clickUuid != null ? clickUuid.hashCode() : 0));
        result = (31 * result + (viewUuid != null ? viewUuid.hashCode() : 0));
        result = (31 * result + (int) (usage ^ (usage >>> 32)));
        result = (31 * result + (int) (lastRewardTime ^ (lastRewardTime >>> 32)));
        return result;
    }

    public void setPostInstallRewardCoins(int postInstallRewardCoins) {
        this.postInstallRewardCoins = postInstallRewardCoins;
    }

    public void setInstallClicked(long installClicked) {
        this.installClicked = installClicked;
    }

    public void setCampaignUuid(String campaignUuid) {
        this.campaignUuid = campaignUuid;
    }

    public void setHideEngagementNotif(boolean hideEngagementNotif) {
        this.hideEngagementNotif = hideEngagementNotif;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public String toString() {
        // Leaves out appName, installedAt and hideEngagementNotif, so log output does not show
        // them.
        return "PartnerApp{" +
                "packageName='" + packageName + '\'' +
                ", installClicked=" + installClicked +
                ", installed=" + installed +
                ", clickUUID='" + clickUuid + '\'' +
                ", viewUUID='" + viewUuid + '\'' +
                ", creativeSetUUID='" + creativeSetUuid + '\'' +
                ", targetingGroupUUID='" + targetingGroupUuid + '\'' +
                ", clickURL='" + clickUrl + '\'' +
                ", viewURL='" + viewUrl + '\'' +
                ", campaignUUID='" + campaignUuid + '\'' +
                ", usage=" + usage +
                ", lastRewardTime=" + lastRewardTime +
                ", postInstallRewardCoins=" + postInstallRewardCoins +
                '}';
    }

    public void setInstalledAt(long installedAt) {
        this.installedAt = installedAt;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public String getClickUuid() {
        return clickUuid;
    }

    public void setLastRewardTime(long lastRewardTime) {
        this.lastRewardTime = lastRewardTime;
    }

    public void setClickUuid(String clickUuid) {
        this.clickUuid = clickUuid;
    }
}
