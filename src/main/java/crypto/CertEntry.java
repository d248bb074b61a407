package crypto;

public class CertEntry {
   public String name;
   public String comment;
   public String owner;
   public String group;
   public String link;
   public TlvDecoder attributes;
   public boolean directory;
   // As a key store's certificate entry: the certificate, its alias and id, its fingerprints, and
   // whether it is hidden from listings.
   public TlvDecoder tlv;
   public String alias;
   public String id;
   public String hostName;
   public String md5;
   public String sha1;
   public String sha256;
   public boolean hidden;

   /**
    * Strings start empty, not null. attributes stays null until assigned.
    */
   public CertEntry() {
      this.name = "";
      this.comment = "";
      this.owner = "";
      this.group = "";
      this.link = "";
      this.attributes = null;
      this.directory = false;
   }  // end constructor
   
}  // end class CertEntry
