package crypto;

import java.util.Vector;

/**
 * Record of metadata fields that toString renders as one object of key-value frames; a set rawText
 * overrides every other field.
 */
public abstract class EncodedRecord extends AeadBase {

   public ByteBuffer album;

   public ByteBuffer comment;

   public ByteBuffer composer;

   public ByteBuffer copyright;

   public ByteBuffer encoder;

   public ByteBuffer genre;

   public ByteBuffer initVector;

   /**
    *  required keys
    */
   public StringVector requiredKeys;

   public ByteBuffer title;

   public ByteBuffer url;

   public ByteBuffer year;

   /**
    *  user-defined tags
    */
   public Vector extraFrames;

   public ByteBuffer image;

   public ByteBuffer artist;

   public Vector userFrames;

   /**
    *  available keys
    */
   public StringVector availableKeys;

   /**
    *  raw text of the record
    */
   public ByteBuffer rawText;

   public StringVector scratch;

   public KeyEntry pendingFrame;

   // Abstract Methods ##################################################

   //hook for derived classes to construct additional frames
   public abstract void buildFrames(Vector mimeData);

   /**
    *  Creates a new EncodedRecord object
    */
   public EncodedRecord() {
      super();
      title = new ByteBuffer();
      artist = new ByteBuffer();
      album = new ByteBuffer();
      genre = new ByteBuffer();
      composer = new ByteBuffer();
      comment = new ByteBuffer();
      copyright = new ByteBuffer();
      encoder = new ByteBuffer();
      url = new ByteBuffer();
      year = new ByteBuffer();
      image = new ByteBuffer();
      initVector = new ByteBuffer();
      rawText = new ByteBuffer();
      userFrames = new Vector();
      requiredKeys = new StringVector();
      availableKeys = new StringVector();
      scratch = new StringVector();
      extraFrames = new Vector();
      pendingFrame = null;
      // Every buffer and list must exist before reset runs, since reset clears each of them.
      reset();
   }

   /**
    *  Returns this object's string representation
    *  @return a String object
    */
   @Override
   public String toString() {
      ByteBuffer ms = new ByteBuffer();
      // Raw text, when present, is encoded and returned alone; no frames or other fields are
      // written.
      if (rawText.length() > 0) {
         ChallengeUtil.encodeToSink(rawText.toText(), ms);
         return ms.toText();
      }
      Vector mimeData = new Vector();
      // Frames from the derived class come first, ahead of the built-in fields and user frames,
      // and keep that order in the output.
      buildFrames(mimeData);
      //now we have a series of metadata key-value pairs
      if (comment.length() > 0) {
         // Each built-in field is emitted only when non-empty, in this fixed order; the last
         // argument sets the value type passed to the writer.
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(24, 3, 64), comment.toText(), 2);
      }
      if (title.length() > 0) {
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(27, 3, 87), title.toText(), 2);
      }
      if (artist.length() > 0) {
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(30, 4, 99), artist.toText(), 1);
      }
      if (composer.length() > 0) {
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(34, 3, 82), composer.toText(), 2);
      }
      if (genre.length() > 0) {
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(37, 3, 48), genre.toText(), 2);
      }
      if (album.length() > 0) {
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(40, 3, 114), album.toText(), 2);
      }
      if (year.length() > 0) {
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(43, 3, 17), year.toText(), 2);
      }
      if (encoder.length() > 0) {
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(46, 3, 3), encoder.toText(), 2);
      }
      if (url.length() > 0) {
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(49, 8, 122), url.toText(), 2);
      }
      if (copyright.length() > 0) {
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(57, 3, 84), copyright.toText(), 1);
      }
      if (image.length() > 0) {
         ByteBuffer l = new ByteBuffer();
         // Binary fields pass through inflateInto before being stored as frame text.
         ChallengeUtil.inflateInto(image.getBytes(), 0, image.length(), l);
         appendFrame(mimeData, "iv", l.toText(), 2);
      }
      if (initVector.length() > 0) {
         ByteBuffer l = new ByteBuffer();
         ChallengeUtil.inflateInto(initVector.getBytes(), 0, initVector.length(), l);
         appendFrame(mimeData, IntFormatter2.formatIntTriple2(60, 3, 87), l.toText(), 2);
      }
      // User frames follow all built-in fields in the order they were added.
      for (int ubound = userFrames.size(), i0 = 0; i0 < ubound; i0 = i0 + 1) {
         ParamPair f = (ParamPair)userFrames.get(i0);
         appendFrame(mimeData, f.first.toText(), f.second.toText(), f.version);
      }
      //write the data
      JsonStreamWriter jw = new JsonStreamWriter(this, this);
      jw.beginObject();
      for (int ubound = mimeData.size(), i1 = 0; i1 < ubound; i1 = i1 + 1) {
         ParamPair mf = (ParamPair)mimeData.get(i1);
         jw.writeNamed(mf.first.toText(), mf.second.toText(), mf.version);
      }
      jw.endObject();
      //copy the data to the destination buffer
      ms.append(jw.getText());
      return ms.toText();
   }

   /**
    *  Set a value for the <b>album</b> field
    *  @param albumName a String value
    */
   public void setAlbum(String albumName) {
      // All setters append rather than replace, so setting a field twice concatenates both values;
      // call reset to start over.
      album.append(albumName);
   }

   /**
    *  Set a value for the <b>genre</b> field
    *  @param genreName a String value
    */
   public void setGenre(String genreName) {
      genre.append(genreName);
   }

   /**
    *  Set a value for the <b>composer</b> field
    *  @param composerName the new value
    */
   public void setComposer(String composerName) {
      composer.append(composerName);
   }

   /**
    *  Set a value for the <b>image</b> field
    *  @param imageBytes a byte[] value
    */
   public void setImage(byte[] imageBytes) {
      image.append(imageBytes);
   }

   /**
    *  Set a value for the <b>title</b> field
    *  @param songTitle the new value
    */
   public void setTitle(String songTitle) {
      title.append(songTitle);
   }

   /**
    *  Set a value for the <b>year</b> field
    *  @param yearValue a String value
    */
   public void setYear(String yearValue) {
      year.append(yearValue);
   }

   /**
    *  Set a value for the <b>artist</b> field
    *  @param artistName the new value
    */
   public void setArtist(String artistName) {
      artist.append(artistName);
   }

   /**
    *  Set a value for the <b>encoder</b> field
    *  @param encoderName the new value
    */
   public void setEncoder(String encoderName) {
      encoder.append(encoderName);
   }

   /**
    *  Set a value for the <b>url</b> field
    *  @param urlValue a String value
    */
   public void setUrl(String urlValue) {
      url.append(urlValue);
   }

   /**
    *  Set a value for the <b>comment</b> field
    *  @param commentText a String value
    */
   public void setComment(String commentText) {
      comment.append(commentText);
   }

   /**
    *  Set a value for the <b>copyright</b> field
    *  @param copyrightText the new value
    */
   public void setCopyright(String copyrightText) {
      copyright.append(copyrightText);
   }

   /**
    *  Sets the raw representation for the object
    *  @param textValue a String value
    */
   public void setRawText(String textValue) {
      rawText.append(textValue);
   }

   /**
    *  Returns whether the object has all of its required keys
    *  @return a boolean value. <b>True</b> if there are all required keys
    */
   public boolean hasRequiredKeys() {
      // An empty required list always passes; otherwise each required key must be present in
      // availableKeys.
      if (requiredKeys.size() > 0) {
         for (int ubound = requiredKeys.size(), i0 = 0; i0 < ubound;
              i0 = i0 + 1) {
            if (availableKeys.items.indexOf(requiredKeys.getItem(i0)) <
                  0) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    *  Adds a user-defined tag to the record
    *  @param label the label or name of the field
    */
   public void addTag(String label) {
      // New tags go into extraFrames, which reset does not clear and toString does not read.
      KeyEntry newTag = new KeyEntry(9,
         label, "",
         "*");
      this.extraFrames.add(newTag);
   }

   /**
    *  gets the content of the "composer" field
    *  @return a String object
    */
   public String getComposer() {
      return this.composer.toText();
   }

   //clears all fields of the record
   public final void reset() {
      this.title.clear();
      this.artist.clear();
      this.album.clear();
      this.genre.clear();
      this.composer.clear();
      this.comment.clear();
      this.copyright.clear();
      this.encoder.clear();
      this.url.clear();
      this.year.clear();
      this.image.clear();
      this.initVector.clear();
      this.rawText.clear();
      this.userFrames.clear();
      this.scratch.clear();
      this.requiredKeys.clear();
      this.availableKeys.clear();
      this.pendingFrame = null;
   }

   /**
    *  Set a value for the <b>initVector</b> field
    *  @param vectorBytes a byte[] value
    */
   public void setInitVector(byte[] vectorBytes) {
      this.initVector.append(vectorBytes);
   }

   public void addFrame(String label, String frameValue, int flags) {
      appendFrame(this.userFrames, label, frameValue, flags);
   }

   /**
    *  Writes the record directly to a byte buffer
    *  @param dest
    */
   public void writeTo(ByteBuffer dest) {
      if (rawText.length() > 0) {
         // Raw text is copied through as is; otherwise the rendered string is converted to bytes
         // and run through inflateInto.
         dest.appendRange(rawText.toText(), rawText.length());
      }
      else{
         byte[] tmp = Base64Utils.toDefaultBytes(toString());
         ChallengeUtil.inflateInto(tmp, 0, tmp.length, dest);
      }
   }

   /**
    * Builds one key/value frame carrying its value type and appends it to the given list.
    */
   public static void appendFrame(Vector fv, String key, String value,
         int valType) {
      ParamPair fr = new ParamPair();
      fr.first.append(key);
      fr.second.append(value);
      fr.version = valType;
      fv.add(fr);
   }

   public final void encodeStringTo(String text, ByteBuffer dest) {
      ByteBuffer tmp = new ByteBuffer();
      // dest is cleared first, so it ends up holding only the encoded text.
      dest.clear();
      ChallengeUtil.writeHexPayload(text, tmp);
      ChallengeUtil.inflateInto(tmp.getBytes(), 0, tmp.length(), dest);
   }

}
