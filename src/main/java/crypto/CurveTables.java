/*
 * Lazily builds shared tables for point arithmetic done through PointCodec and caches them in
 * static fields. ensureInit fills identityPoint and workingPoint from a squared DigestState.
 * buildBasePoints derives a 448-entry table by repeatedly updating a copy of identityPoint, and
 * buildWindowTable derives a Gray-code-ordered window table from workingPoint while setting
 * scalarBits. Each ensure method checks its table without a lock, then checks again under its own
 * lock object, so only the lock holder builds and assigns. Both builders read identityPoint or
 * workingPoint, which ensureInit fills.
 */
package crypto;

public class CurveTables
{
  /**
   * This flag is volatile, so a thread that passes the unlocked first test also sees the point
   * writes made before it was set.
   */
  public static volatile Boolean initialized = false;
  /**
   * Guards ensureInit only; baseLock and windowLock guard the other two tables separately, so
   * building one table never waits on another's lock.
   */
  public static Object initLock = new Object();
  public static RoundStateB[] basePoints = null;
  public static Object baseLock = new Object();
  public static RoundStateA[] windowTable = null;
  public static Object windowLock = new Object();
  /**
   * Filled from identityPoint in ensureInit and copied as the starting base in buildWindowTable.
   */
  public static WordState workingPoint = new WordState();
  /**
   * Set by buildWindowTable to its 28-word constant: two 14-word halves, one copied from the
   * shifted input and one written by PointCodec.divide.
   */
  public static int[] scalarBits;
  /**
   * These three record the group, point and squaring counts ensureWindows passes to
   * buildWindowTable.
   */
  public static int tableSizeA;
  public static int tableSizeB;
  public static int tableSizeC;
  public static DigestState digestState = new DigestState();
  public static RoundStateB identityPoint = new RoundStateB();
  public static IntTuple reducer = null;
  public static final int[] curveConstants = new int[] {1420278541, -595116691, 1916432554, -560775795, 1361693039, 1001465014, -2093622250};
  public static RoundStateB[] buildBasePoints() throws TlsException
  {
    // Returns the cached table when present but never assigns basePoints itself; ensureBase does
    // that under baseLock.
    if (basePoints != null && basePoints.length != 0) return basePoints;
    RoundStateB arcPoint = new RoundStateB();
    PointCodec.add(arcPoint, identityPoint);
    // Entry 0 comes from the starting point, and entry i is taken after i passes of the update
    // below.
    RoundStateB[] arcTable = new RoundStateB[447 + 1];
    for (int i = 0; i <= 447; i++) arcTable[i] = new RoundStateB();
    PointCodec.add(arcTable[0], arcPoint);
    for (int i = 1; i <= 447; i++)
    {
     int[] t1 = new int[16];
     int[] t2 = new int[16];
     int[] t3 = new int[16];
     PointCodec.mul(t3, arcPoint.wordsA, arcPoint.wordsA);
     PointCodec.mul(t1, arcPoint.wordsB, arcPoint.wordsB);
     PointCodec.add(t2, t3, t1);
     PointCodec.add(arcPoint.wordsD, arcPoint.wordsB, arcPoint.wordsA);
     PointCodec.mul(arcPoint.wordsE, arcPoint.wordsD, arcPoint.wordsD);
     PointCodec.sub(arcPoint.wordsD, arcPoint.wordsE, t2);
     PointCodec.sub(arcPoint.wordsE, t1, t3);
     // wordsA and wordsC are overwritten only after their earlier reads above; reordering these
     // steps would feed updated values back into the same pass.
     PointCodec.mul(arcPoint.wordsA, arcPoint.wordsC, arcPoint.wordsC);
     PointCodec.add(arcPoint.wordsC, arcPoint.wordsA, arcPoint.wordsA);
     PointCodec.sub(t1, arcPoint.wordsC, t2);
     PointCodec.mul(arcPoint.wordsC, t2, t1);
     PointCodec.mul(arcPoint.wordsA, t1, arcPoint.wordsD);
     PointCodec.mul(arcPoint.wordsB, t2, arcPoint.wordsE);
     PointCodec.add(arcTable[i], arcPoint);
    }
    return arcTable;
  }
  public static void ensureBase() throws TlsException
  {
    if (basePoints != null && basePoints.length != 0) return;
    synchronized (baseLock)
    {
     // Repeated under the lock so a thread that waited here does not rebuild a table another
     // thread has just assigned.
     if (basePoints != null && basePoints.length != 0) return;
     basePoints = buildBasePoints();
    }
  }
  public static void ensureWindows() throws TlsException
  {
    if (windowTable != null && windowTable.length != 0) return;
    synchronized (windowLock)
    {
     if (windowTable != null && windowTable.length != 0) return;
     tableSizeA = 8;
     tableSizeB = 4;
     tableSizeC = 14;
     windowTable = buildWindowTable(tableSizeA, tableSizeB, tableSizeC);
    }
  }
  public static void ensureInit() throws TlsException
  {
    if (initialized) return;
    synchronized (initLock)
    {
     if (initialized) return;
     PointCodec.square(digestState);
     PointCodec.add(identityPoint.wordsA, digestState.low);
     PointCodec.add(identityPoint.wordsB, digestState.high);
     PointCodec.negate(identityPoint.wordsC);
     PointCodec.add(identityPoint.wordsD, digestState.low);
     PointCodec.add(identityPoint.wordsE, digestState.high);
     PointCodec.add(workingPoint, identityPoint);
     initialized = true;
    }
  }
  public static void ensureConstants()
  {
    if (reducer != null) return;
    // Later calls return at the check above, so the IntTuple is built from curveConstants on the
    // first call.
    reducer = new IntTuple(14, 30, curveConstants.length, curveConstants);
  }
  public static RoundStateA[] buildWindowTable(int groupCount, int pointCount, int squarings) throws TlsException
  {
    if (groupCount < 1 || pointCount < 1 || squarings < 1)
    {
     return null;
    }
    // With ensureWindows' arguments, 8 * 4 * 14 = 448, which meets the 446 minimum.
    int low = groupCount * pointCount * squarings;
    if (low < 446) return null;
    WordState basePoint = new WordState();
    WordState workingBase = new WordState();
    BlockState temp = new BlockState();
    int[] cTemp = new int[16];
    if (reducer == null) ensureConstants();
    PointCodec.set(basePoint, workingPoint);
    BlockState[] alphaTable = new BlockState[pointCount - 1];
    for (int i = 0; i <= pointCount - 2; i++) alphaTable[i] = new BlockState();
    // For (8, 4, 14) this is 8 * 2^3 = 64 slots, a block of 8 per group.
    int windowTableSize = groupCount * (1 << (pointCount - 1));
    int[][] tableA = new int[windowTableSize][];
    int[][] tableB = new int[windowTableSize][];
    RoundStateA[] result = new RoundStateA[windowTableSize];
    for (int i = 0; i <= windowTableSize - 1; i++) result[i] = new RoundStateA();
    for (int i = 0; i <= windowTableSize - 1; i++) { tableA[i] = new int[16]; tableB[i] = new int[16]; }
    int[] scalarConstant = new int[16 + 12];
    // 448 / 32 + 1 = 15 words, above the 14-word minimum checked next.
    int baseCount = low / 32 + 1;
    if (baseCount < 14) throw new TlsException(MessageTable.decode(0, 18, 92));
    int[] scalarInput = new int[baseCount];
    for (int i = 0; i <= scalarInput.length - 1; i++) scalarInput[i] = -1;
    // Adds 1 << (low % 32) as unsigned. With low = 448 the shift is 0, so the top word goes from
    // 0xFFFFFFFF to 0 once the int cast cuts off the carry.
    scalarInput[scalarInput.length - 1] = (int)((scalarInput[scalarInput.length - 1] & 0xFFFFFFFFL) + ((1 << low % 32) & 0xFFFFFFFFL));
    PointCodec.shiftRight(scalarInput, baseCount, 0, reducer);
    // index1 and dest are always 0 and 14 in some order, chosen by the lowest bit. The copied
    // words and the divide output therefore land in separate halves of scalarConstant.
    int index1 = 14 * (scalarInput[0] & 1);
    int dest = 14 * (~scalarInput[0] & 1);
    for (int i = 0; i <= 14 - 1; i++) scalarConstant[index1 + i] = scalarInput[i];
    PointCodec.divide(scalarConstant, dest, scalarInput, 14, reducer.values, reducer.third, -1);
    if (reducer.second > 0)
    {
     scalarConstant[dest + reducer.first - 1] = (int)((scalarConstant[dest + reducer.first - 1] & 0xFFFFFFFFL) + ((1 << reducer.second) & 0xFFFFFFFFL));
    }
    scalarBits = scalarConstant;
    for (int i = 0; i <= groupCount - 1; i++)
    {
     for (int j = 0; j <= pointCount - 1; j++)
     {
      // For j > 0 workingBase is taken from basePoint through temp; for j = 0 it is set directly.
      if (j > 0)
      {
       PointCodec.add(temp, basePoint);
       PointCodec.add(workingBase, temp);
      }
      else
       PointCodec.set(workingBase, basePoint);
      // The last point of the last group stops before squaring, since nothing afterwards reads
      // basePoint.
      if (j == pointCount - 1 && i == groupCount - 1) break;
      // Over one j, basePoint is squared squarings times, one here and the rest in the loop below.
      // Only the value after the first squaring is kept in alphaTable[j].
      PointCodec.square(basePoint);
      if (j < pointCount - 1) PointCodec.add(alphaTable[j], basePoint);
      for (int k = 0; k <= squarings - 2; k++)
       PointCodec.square(basePoint);
     }
     // walk the Gray code so that each step adds or subtracts one table point
     for (int g = 0; g <= (1 << (pointCount - 1)) - 1; g++)
     {
      int idx1 = g ^ (g >>> 1);
      // By precedence this is ((i + 1) * 8 - 1) ^ idx1 when pointCount is 4. Group 0 therefore
      // fills slots 0..7 and group 1 fills 8..15, and g = 0 in group 0 writes slot 7.
      int idx2 = ((i + 1) << (pointCount - 1)) - 1 ^ idx1;
      PointCodec.add(temp, workingBase);
      PointCodec.add(result[idx2], temp.cipher);
      PointCodec.add(tableA[idx2], temp.state);
      // No step follows the last Gray code, so the loop leaves before updating workingBase.
      if (g >= (1 << (pointCount - 1)) - 1) break;
      // Parses as gray(g + 1) ^ gray(g), a single set bit that the while loop turns into bitPos.
      // For g = 0, 1, 2 this gives bits 0, 1, 0, and only g = 2 (idx1 = 3, bit 0 set) takes the
      // first branch.
      int idx3 = g + 1 ^ (g + 1) >>> 1 ^ idx1;
      int bitPos = 0;
      int mut = idx3;
      while (mut > 1) { mut = mut >>> 1; bitPos += 1; }
      if ((idx1 & (1 << bitPos)) > 0)
      {
       PointCodec.add(workingBase, alphaTable[bitPos]);
      }
      else
      {
       BlockState th = alphaTable[bitPos];
       // Products are written to a scratch array and copied back, so no mul in this branch writes
       // into one of its own inputs.
       int[] tm = new int[16];
       PointCodec.mul(tm, workingBase.matrixC, th.state);
       System.arraycopy(tm, 0, workingBase.matrixC, 0, 16);
       RoundStateA basis = th.cipher;
       int[] xf = new int[16];
       int[] p2 = new int[16];
       PointCodec.sub(p2, workingBase.matrixB, workingBase.matrixA);
       PointCodec.mul(xf, basis.wordsB, p2);
       PointCodec.add(p2, workingBase.matrixA, workingBase.matrixB);
       PointCodec.mul(workingBase.matrixB, basis.wordsA, p2);
       PointCodec.mul(p2, workingBase.matrixE, workingBase.matrixD);
       PointCodec.mul(workingBase.matrixA, basis.wordsC, p2);
       PointCodec.add(workingBase.matrixE, xf, workingBase.matrixB);
       PointCodec.sub(workingBase.matrixD, workingBase.matrixB, xf);
       PointCodec.add(workingBase.matrixB, workingBase.matrixA, workingBase.matrixC);
       PointCodec.sub(xf, workingBase.matrixC, workingBase.matrixA);
       PointCodec.mul(workingBase.matrixC, xf, workingBase.matrixB);
       PointCodec.mul(workingBase.matrixA, workingBase.matrixB, workingBase.matrixD);
       PointCodec.mul(workingBase.matrixB, xf, workingBase.matrixE);
      }
     }
    }
    // batch inversion of all collected values
    if (windowTableSize == 0) { /* nothing */ }
    else if (windowTableSize == 1) PointCodec.set(tableB[0], tableA[0]);
    else
    {
     // In the forward pass tableB[k] becomes the product of tableA[0..k-1] for k >= 1, and
     // tableB[0] becomes the product of all entries.
     PointCodec.add(tableB[1], tableA[0]);
     for (int i = 1; i <= windowTableSize - 2; i++)
      PointCodec.mul(tableB[i + 1], tableB[i], tableA[i]);
     PointCodec.mul(tableB[0], tableB[windowTableSize - 1], tableA[windowTableSize - 1]);
     int[] originCopy3 = new int[16];
     PointCodec.set(originCopy3, tableB[0]);
     System.arraycopy(originCopy3, 0, tableB[0], 0, 16);
     // Runs top down so that each tableB[i] takes the running value in tableB[0] before tableB[0]
     // is multiplied by tableA[i].
     for (int i = windowTableSize - 1; i >= 1; i--)
     {
      PointCodec.mul(originCopy3, tableB[i], tableB[0]);
      System.arraycopy(originCopy3, 0, tableB[i], 0, 16);
      PointCodec.mul(originCopy3, tableB[0], tableA[i]);
      System.arraycopy(originCopy3, 0, tableB[0], 0, 16);
     }
    }
    // Scales all three word arrays of every result entry by its tableB value, reducing each
    // product before it is stored.
    for (int i = 0; i <= windowTableSize - 1; i++)
    {
     PointCodec.mul(cTemp, result[i].wordsA, tableB[i]);
     PointCodec.reduce(cTemp);
     System.arraycopy(cTemp, 0, result[i].wordsA, 0, 16);
     PointCodec.mul(cTemp, result[i].wordsB, tableB[i]);
     PointCodec.reduce(cTemp);
     System.arraycopy(cTemp, 0, result[i].wordsB, 0, 16);
     PointCodec.mul(cTemp, result[i].wordsC, tableB[i]);
     PointCodec.reduce(cTemp);
     System.arraycopy(cTemp, 0, result[i].wordsC, 0, 16);
    }
    // A nonzero result from normalize on the final tableB[0] makes the build throw instead of
    // returning the table.
    if (PointCodec.normalize(tableB[0]) != 0) throw new TlsException(MessageTable.decode(18, 18, 113));
    return result;
  }
}
