package unnamed;

public enum RsaPadding {
  RSA_ECB_PKCS1Padding(new Dispatch(13), 1),
  RSA_ECB_OAEPwithSHA_256andMGF1Padding(new Dispatch(14), 23);

  public final Dispatch algorithm;
  public final int virtualKey;

  RsaPadding(Dispatch algorithm, int virtualKey) {
    this.algorithm = algorithm;
    this.virtualKey = virtualKey;
  }
}
