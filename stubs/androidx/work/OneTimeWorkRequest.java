// Stand-in for androidx.work.OneTimeWorkRequest (AndroidX WorkManager, not available here): the
// worker class to run once, its tags, input, initial delay and backoff.
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
    public final Class<? extends Worker> workerClass;
    public final Set<String> tags;
    public final Data inputData;
    public final long initialDelayMillis;
    public final long backoffDelayMillis;

    public OneTimeWorkRequest(Builder builder) {
        this.workerClass = builder.workerClass;
        this.tags = new HashSet<>(builder.tags);
        this.inputData = builder.inputData;
        this.initialDelayMillis = builder.initialDelayMillis;
        this.backoffDelayMillis = builder.backoffDelayMillis;
    }

    /**
     * setInitialDelay is declared here, on the builder's own class, where callers look it up with
     * getDeclaredMethod.
     */
    public static final class Builder {
        public final Class<? extends Worker> workerClass;
        public final Set<String> tags = new HashSet<>();
        public Data inputData = new Data.Builder().build();
        public long initialDelayMillis;
        public long backoffDelayMillis = 30000L;

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder addTag(String tag) {
            tags.add(tag);
            return this;
        }

        /**
         * The policy is ignored and the delay is not clamped, unlike the library, which backs off
         * by the given policy and keeps the delay between 10 seconds and 5 hours.
         */
        public Builder setBackoffCriteria(BackoffPolicy backoffPolicy, long backoffDelay, TimeUnit timeUnit) {
            backoffDelayMillis = timeUnit.toMillis(backoffDelay);
            return this;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setInitialDelay(long duration, TimeUnit timeUnit) {
            initialDelayMillis = timeUnit.toMillis(duration);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
