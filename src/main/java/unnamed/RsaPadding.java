/*
 * Pairs each RSA padding choice with a Dispatch value and the lowest Android API level that it
 * needs.
 */
package unnamed;

import android.os.Build;

public enum RsaPadding {
  RSA_ECB_PKCS1Padding(new Dispatch(13), 1),
  RSA_ECB_OAEPwithSHA_256andMGF1Padding(new Dispatch(14), Build.VERSION_CODES.M);

  public final Dispatch algorithm;
  public final int minVersionCode;

  RsaPadding(Dispatch algorithm, int minVersionCode) {
    this.algorithm = algorithm;
    this.minVersionCode = minVersionCode;
  }
}
