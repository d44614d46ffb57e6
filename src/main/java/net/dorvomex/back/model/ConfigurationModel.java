/*
 * Holds the app settings parsed from the configuration.json asset: project settings, the ad
 * settings returned by getMaxModel, and Google Play product lists. load reads the asset, parses it
 * with JsonUtils.fromJson into a new instance and replaces the shared static object that getConfig
 * returns. Callers therefore need load to have run before reading the nested sections.
 */
package net.dorvomex.back.model;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.dorvomex.back.storage.JsonUtils;

public class ConfigurationModel {
    /**
     * 项目配置
     */
    public static class ProjectModel {
        private String dataUrl;
        /**
         * flushBulkSize and flushInterval hold 0, and gzipData holds false, until a setter assigns
         * them.
         */
        private int flushBulkSize;
        private int flushInterval;
        private boolean gzipData;
        private String adjustToken;
        /**
         * GameAnalyticsTracker.initialize reads gaKey and gaSecret and skips SDK startup when
         * either is null or empty.
         */
        private String gaKey, gaSecret;
        private String baseUrl;

        public String getDataUrl() {
            return dataUrl;
        }

        public void setDataUrl(String dataUrl) {
            this.dataUrl = dataUrl;
        }

        public int getFlushBulkSize() {
            return flushBulkSize;
        }

        public void setFlushBulkSize(int flushBulkSize) {
            this.flushBulkSize = flushBulkSize;
        }

        public int getFlushInterval() {
            return flushInterval;
        }

        public void setFlushInterval(int flushInterval) {
            this.flushInterval = flushInterval;
        }

        public boolean isGzipData() {
            return gzipData;
        }

        public void setGzipData(boolean gzipData) {
            this.gzipData = gzipData;
        }

        public String getAdjustToken() {
            return adjustToken;
        }

        public void setAdjustToken(String adjustToken) {
            this.adjustToken = adjustToken;
        }

        public String getGaKey() {
            return gaKey;
        }

        public void setGaKey(String gaKey) {
            this.gaKey = gaKey;
        }

        public String getGaSecret() {
            return gaSecret;
        }

        public void setGaSecret(String gaSecret) {
            this.gaSecret = gaSecret;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }

    /**
     * MAX配置
     */
    public static class MaxConfigModel {
        private String video;
        private String banner;
        private String inter;
        private boolean debug;

        public String getVideo() {
            return video;
        }

        public void setVideo(String video) {
            this.video = video;
        }

        public String getBanner() {
            return banner;
        }

        public void setBanner(String banner) {
            this.banner = banner;
        }

        public String getInter() {
            return inter;
        }

        public void setInter(String inter) {
            this.inter = inter;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }

    public static class GooglePayModel {
        /**
         * Both arrays are stored and returned by reference, so changes made through a getter's
         * result show up in the model.
         */
        private String[] productIDs;
        private String[] subIDs;
        private boolean useful;

        public String[] getProductIDs() {
            return productIDs;
        }

        public void setProductIDs(String[] productIDs) {
            this.productIDs = productIDs;
        }

        public String[] getSubIDs() {
            return subIDs;
        }

        public void setSubIDs(String[] subIDs) {
            this.subIDs = subIDs;
        }
    }

    /**
     * Starts as an empty instance, so getConfig returns a non-null object before load runs. Its
     * project, applovin and googlePayModel stay null until then.
     */
    private static ConfigurationModel config = new ConfigurationModel();

    private GooglePayModel googlePayModel;

    public static ConfigurationModel getConfig() {
        return config;
    }

    /**
     * If the asset is missing, opening it throws IOException, which propagates to the caller and
     * leaves the previous config in place.
     */
    public static ConfigurationModel load(Context context) throws IOException {
        AssetManager manager = context.getResources().getAssets();
        BufferedReader reader = new BufferedReader(new InputStreamReader(manager.open("configuration.json")));
        String line;
        StringBuilder builder = new StringBuilder();
        // readLine strips line terminators and lines are appended with no separator, so the JSON
        // is parsed as one continuous string.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        // The parsed object replaces the shared config, so every later getConfig call returns it.
        config = JsonUtils.fromJson(builder.toString(), ConfigurationModel.class);
        return config;
    }

    /**
     * Backs getMaxModel and setMaxModel, whose names differ from this field's name.
     */
    private MaxConfigModel applovin;

    public MaxConfigModel getMaxModel() {
        return applovin;
    }

    public void setMaxModel(MaxConfigModel applovin) {
        this.applovin = applovin;
    }

    private ProjectModel project;

    public ProjectModel getProject() {
        return project;
    }

    public void setProject(ProjectModel project) {
        this.project = project;
    }

    public GooglePayModel getGooglePayModel() {
        return googlePayModel;
    }

    public void setGooglePayModel(GooglePayModel googlePayModel) {
        this.googlePayModel = googlePayModel;
    }
}
