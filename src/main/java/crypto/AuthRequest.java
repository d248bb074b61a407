/*
 * Holds the parameters of an authentication request and turns them into frames. An auth-type code
 * selects one of fourteen name strings, and the bits of flags choose which certificate-derived
 * values are added. buildFrames always appends the chosen name first. For types in either family
 * it then collects base64 certificate data from buildCertPath into the inherited scratch list, and
 * the steps for bits 1, 2 and 4 read that list. The seven string fields are filled by the second
 * constructor, and reset4 returns type, flags and buffer to their empty state.
 */
package crypto;

import com.alrovan.ipworks3ds.sdk.AuthenticationRequestParameters;
import java.util.Vector;

public class AuthRequest extends EncodedRecord implements AuthenticationRequestParameters {
   /**
    * Names returned by getAuthName for authType 0 through 13. Each start argument is the previous
    * start plus its length, so the entries follow one another in StringTable.
    */
   public static final String authName0 =  StringTable.formatTripleTwentieth(0,5,15);
   public static final String authName1 =  StringTable.formatTripleTwentieth(5,5,85);
   public static final String authName2 =  StringTable.formatTripleTwentieth(10,5,74);
   public static final String authName3 =  StringTable.formatTripleTwentieth(15,5,109);
   public static final String authName4 =  StringTable.formatTripleTwentieth(20,5,29);
   public static final String authName5 =  StringTable.formatTripleTwentieth(25,5,46);
   public static final String authName6 =  StringTable.formatTripleTwentieth(30,5,100);
   public static final String authName7 =  StringTable.formatTripleTwentieth(35,5,40);
   public static final String authName8 =  StringTable.formatTripleTwentieth(40,5,33);
   public static final String authName9 =  StringTable.formatTripleTwentieth(45,5,77);
   public static final String authName10 =   StringTable.formatTripleTwentieth(50,5,51);
   public static final String authName11 =  StringTable.formatTripleTwentieth(55,5,20);
   public static final String authName12 =  StringTable.formatTripleTwentieth(60,4,102);
   public static final String authName13 =  StringTable.formatTripleTwentieth(64,6,78);
   public int flags;
   /**
    * Selects the name in getAuthName and, through isFamilyOne and isFamilyTwo, whether certificate
    * data is gathered. Values outside 0 to 13 give an empty name.
    */
   public int authType;
   /**
    * Text handed to CryptoUtil.buildCertPath; emptied by reset4.
    */
   public TextField buffer;

   public AuthRequest() {
      // The buffer must exist before reset4 runs, because reset4 clears it.
      this.buffer = new TextField();
      this.reset4();
   }

   // The values ChallengeTransaction.getAuthenticationRequestParameters gathers from the session,
   // for the app to pass on to its 3-D Secure server.
   public String transactionId, deviceId, commId, sessionValue, certId, requestorId, message;

   public AuthRequest(String transactionId, String deviceId, String commId, String sessionValue,
         String certId, String requestorId, String message) {
      // Runs the no-argument constructor first, so the buffer exists and type and flags are zero
      // before the fields are stored.
      this();
      this.transactionId = transactionId;
      this.deviceId = deviceId;
      this.commId = commId;
      this.sessionValue = sessionValue;
      this.certId = certId;
      this.requestorId = requestorId;
      this.message = message;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   /**
    * For example, authType 3 gives authName3, while any other value such as -1 or 14 yields an
    * empty string.
    */
   public String getAuthName() {
      switch(this.authType) {
         case 0:
            return authName0;
         case 1:
            return authName1;
         case 2:
            return authName2;
         case 3:
            return authName3;
         case 4:
            return authName4;
         case 5:
            return authName5;
         case 6:
            return authName6;
         case 7:
            return authName7;
         case 8:
            return authName8;
         case 9:
            return authName9;
         case 10:
            return authName10;
         case 11:
            return authName11;
         case 12:
            return authName12;
         case 13:
            return authName13;
         default:
            return "";
      }
   }

   public int getFlags() {
      return this.flags;
   }

   @Override
   public void buildFrames(Vector records) {
      // The name frame is appended unconditionally, even when getAuthName returns an empty string.
      appendFrame(records, StringTable.formatTripleTwentieth(70,3,77), this.getAuthName(), 2);
      // Certificate data is gathered only when some flag is set and the type is in either family.
      // For example, authType 6 with flags 1 qualifies, but authType 0 does not.
      if (this.flags != 0 && (this.isFamilyTwo() || this.isFamilyOne())) {
         boolean isPublisher = (this.flags & 1) != 0;
         boolean isIssuer = (this.flags & 2) != 0;
         boolean isCopyright = (this.flags & 4) != 0;
         if (isPublisher || isIssuer || isCopyright) {
            ArchiveHeader2 info = this.pendingFrame.entryInfo;
            boolean isMetaData = info != null && info.hidden;
            // Bits 1, 2 and 4 require a pending frame whose entry info is not hidden and whose
            // full name is non-empty; otherwise error 205 is thrown.
            if (isMetaData || Base64Utils.isEmpty(this.pendingFrame.getFullName())) {
               throw new ValidationException(205, StringTable.formatTripleTwentieth(73,91,65));
            }
         }

         // Clearing scratch first keeps entries from an earlier call out of this call's list.
         this.scratch.clear();
         Vector conts = new Vector();
         CryptoUtil.buildCertPath(this.pendingFrame, this.buffer.toString(), conts);

         for(int i = 0; i < conts.size(); ++i) {
            // Each certificate's raw data is base64-encoded and passed through nullToEmpty before
            // being stored.
            String source = Base64Utils.encodeBase64Text(((KeyEntry)conts.get(i)).getRawData());
            String val = Base64Utils.nullToEmpty(source);
            this.scratch.items.addElement(val);
         }
      }



      if ((this.flags & 1) != 0 && (this.isFamilyOne() || this.isFamilyTwo())) {
         TextField val1 = new TextField();
         TextField val2 = null;
         if (this.scratch.size() != 0) {
            // Build a quoted, comma-separated list in brackets
            val2 = new TextField();
            val1.appendChar('[');

            for(int i = 0; i < this.scratch.size(); ++i) {
               if (i > 0) {
                  val1.appendChar(',');
               }

               val1.appendChar('"');
               // val2 is reused for every entry, so it is cleared each time. Two table strings and
               // each CRLF pair are then removed, and the leading part is trimmed before the text
               // is appended.
               val2.clear();
               val2.append(this.scratch.getItem(i));
               val2.replace(StringPool.formatIntTriple2(141,27,31), "");
               val2.replace(StringPool.formatIntTriple2(168,25,32), "");
               val2.replace("\r\n", "");
               val2.trimLeading();
               val1.appendRaw(val2.toString());
               val1.appendChar('"');
            }

            val1.appendChar(']');
         }

         this.setCopyright(val1.toString());
      }

      // Bit 2 builds a KeyEntry of kind 7 from the first scratch entry and encodes its publisher
      // into encoder; bit 4 encodes the summary into url in the same way.
      if ((this.flags & 2) != 0) {
         KeyEntry entry = new KeyEntry(7, this.scratch.getItem(0), "", "*");
         encodeStringTo(entry.entryInfo.publisher, this.encoder);
      }

      if ((this.flags & 4) != 0) {
         KeyEntry entry = new KeyEntry(7, this.scratch.getItem(0), "", "*");
         encodeStringTo(entry.entryInfo.summary, this.url);
      }

      // Bit 8 always ends the build with error 206, after the steps for any lower bits have
      // already run.
      if ((this.flags & 8) != 0) {
         throw new ValidationException(206, StringTable.formatTripleTwentieth(164,56,26));
      }
   }

   /**
    * Covers types 3, 4, 5, 9, 10 and 11. Together with isFamilyTwo this leaves types 0, 1, 2 and
    * 12 in neither family.
    */
   public boolean isFamilyOne() {
      return this.authType == 3 || this.authType == 4 || this.authType == 5 || this.authType == 9 || this.authType == 10 || this.authType == 11;
   }

   /**
    * Calls the inherited reset first, then zeroes type and flags and empties the buffer. The
    * constructor depends on this for its starting state.
    */
   public void reset4() {
      this.reset();
      this.authType = 0;
      this.flags = 0;
      this.buffer.clear();
   }

   public boolean isFamilyTwo() {
      return this.authType == 6 || this.authType == 7 || this.authType == 8 || this.authType == 13;
   }
}
