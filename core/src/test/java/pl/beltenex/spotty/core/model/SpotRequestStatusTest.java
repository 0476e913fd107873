/*
 * Tests how spot request status codes map to SpotRequestStatus values and which codes count as
 * interrupting an instance.
 */
package pl.beltenex.spotty.core.model;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SpotRequestStatusTest {

    @Test
    void codesMapToStatusesAndUnknownOnesToUnknown() {
        assertThat(SpotRequestStatus.fromStatusCode("instance-terminated-no-capacity"))
                .isEqualTo(SpotRequestStatus.INSTANCE_TERMINATED_BY_CAPACITY);
        // "Fulfilled" is not a known code and maps to UNKNOWN, the same result as null.
        assertThat(SpotRequestStatus.fromStatusCode("Fulfilled")).isEqualTo(SpotRequestStatus.UNKNOWN);
        assertThat(SpotRequestStatus.fromStatusCode(null)).isEqualTo(SpotRequestStatus.UNKNOWN);
    }

    @Test
    void onlyTerminationCodesCountAsInterrupted() {
        assertThat(SpotRequestStatus.isInstanceInterrupted("marked-for-termination")).isTrue();
        assertThat(SpotRequestStatus.isInstanceInterrupted("instance-terminated-by-price")).isTrue();
        // A fulfilled request, or one cancelled while its instance keeps running, does not count
        // as interrupted.
        assertThat(SpotRequestStatus.isInstanceInterrupted("fulfilled")).isFalse();
        assertThat(SpotRequestStatus.isInstanceInterrupted("request-canceled-and-instance-running")).isFalse();
        // Null is accepted and gives false rather than throwing.
        assertThat(SpotRequestStatus.isInstanceInterrupted(null)).isFalse();
    }
}
