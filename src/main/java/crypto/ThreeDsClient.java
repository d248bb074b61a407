/*
 * Exposes the shared ThreeDsSdk.INSTANCE2 through the ThreeDS2Service type.
 */
package crypto;

import com.alrovan.ipworks3ds.sdk.ThreeDS2Service;

public interface ThreeDsClient extends ThreeDS2Service {
    ThreeDsClient INSTANCE = ThreeDsSdk.INSTANCE2;
}
