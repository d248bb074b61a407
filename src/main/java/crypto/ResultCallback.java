package crypto;

public interface ResultCallback {
    public void onResult(String icc, String message, String cid, int[] attrs, String[] names, String[] values, String[] exts);
    public void onResultBytes(String algo, byte[] message, String key, String cid, String tag, boolean[] remOid);
}
