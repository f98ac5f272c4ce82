// Stand-in for iFlytek AIKit's init parameters (an on-device wake-word engine, not served here).
package com.iflytek.aikit.core;

/**
 * Holds five strings that a Builder collects through chained setters and copies into an immutable
 * Params at build; any left unset stay null, and toString joins all five.
 */
public class BaseLibrary {
    public static final class Params {
        final String appId;
        final String apiKey;
        final String apiSecret;
        final String ability;
        final String workDir;

        private Params(Builder builder) {
            appId = builder.appId;
            apiKey = builder.apiKey;
            apiSecret = builder.apiSecret;
            ability = builder.ability;
            workDir = builder.workDir;
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public String toString() {
            return "appId=" + appId + " apiKey=" + apiKey + " apiSecret=" + apiSecret
                    + " ability=" + ability + " workDir=" + workDir;
        }

        public static final class Builder {
            private String appId;
            private String apiKey;
            private String apiSecret;
            private String ability;
            private String workDir;

            public Builder appId(String value) {
                appId = value;
                return this;
            }

            public Builder apiKey(String value) {
                apiKey = value;
                return this;
            }

            public Builder apiSecret(String value) {
                apiSecret = value;
                return this;
            }

            public Builder ability(String value) {
                ability = value;
                return this;
            }

            public Builder workDir(String value) {
                workDir = value;
                return this;
            }

            public Params build() {
                return new Params(this);
            }
        }
    }
}
