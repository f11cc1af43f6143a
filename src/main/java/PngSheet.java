/*
 * Turns packed resource files into MIDP images by building indexed-colour PNG files in memory. run
 * loads the shared palette list and two record tables (tiles/sprites and frames) from file 5. The
 * load methods then look up a record, fetch its pixel block through getBlock and pass it to
 * encodePng. getBlock caches every entry of one resource file at a time. Each decode leaves the
 * chosen image's size, and for tile and sprite records its scale bytes, in the public fields for
 * the caller to read.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngSheet extends BackgroundWorker {
   private static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private static final byte[] IHDR_FIELDS = new byte[]{8, 3, 0, 0, 0};
   private static final byte[] IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   private static final byte[] IHDR_TYPE = new byte[]{73, 72, 68, 82};
   private static final byte[] IDAT_TYPE = new byte[]{73, 68, 65, 84};
   private static final byte[] PLTE_TYPE = new byte[]{80, 76, 84, 69};
   private static final byte[] TRNS_TYPE = new byte[]{116, 82, 78, 83};
   /**
    * Used only to reach the canvas when getBlock is asked to flush its cache.
    */
   private MainMidlet host;
   /**
    * Built on the first crc32 call; reset sets it back to null.
    */
   private static long[] crcTable;
   /**
    * Static, so every instance shares these tables; each palette holds RGB triples ready to go
    * into a PLTE chunk.
    */
   private static byte[][] palettes;
   /**
    * Every entry of the resource file named by cachedFile, split apart; -1 means nothing is
    * cached.
    */
   private byte[][] cachedBlocks;
   private int cachedFile;
   /**
    * Records of 17 bytes: block id (0–3), default palette (4–5), width (6–9), height (10–13),
    * scaleX, scaleY, flags (bit 0 means transparent).
    */
   private static byte[] imageTable;
   /**
    * Records of 15 bytes with the same layout up to height, then one flags byte at 14 and no scale
    * bytes.
    */
   private static byte[] frameTable;
   /**
    * Set as a side effect by the last decode call.
    */
   public byte scaleX;
   public byte scaleY;
   public int width;
   public int height;

   public PngSheet(MainMidlet host) {
      this.host = host;
   }

   /**
    * Must finish before any load method, since those index the static tables it fills.
    */
   public final void run() {
      this.reset();
      byte[] data;
      int count;
      // Block id 131077 is 0x20005: entry 2 of file 5. The high 16 bits select the entry and the
      // low 16 bits select the file. If the count byte is 0, palettes stays null and images are
      // built with a null palette.
      if ((count = (data = this.getBlock(131077))[0] & 255) > 0) {
         palettes = new byte[count][];

         for(int n = 0; n < palettes.length; ++n) {
            // each entry: colour count - 1, then a little-endian offset of the RGB palette data
            int size = ((data[n * 5 + 1] & 255) + 1) * 3;
            int offset = data[n * 5 + 2] & 255;
            offset |= data[n * 5 + 3] << 8 & '\uff00';
            offset |= data[n * 5 + 4] << 16 & 16711680;
            offset |= data[n * 5 + 5] << 24 & -16777216;
            palettes[n] = new byte[size];
            System.arraycopy(data, offset, palettes[n], 0, palettes[n].length);
         }
      }

      // Entry 1 of file 5 (0x10005): a count byte, then count records of 17 bytes each.
      imageTable = new byte[((data = this.getBlock(65541))[0] & 255) * 17];
      System.arraycopy(data, 1, imageTable, 0, imageTable.length);
      // Entry 0 of file 5: a count byte, then count frame records of 15 bytes each.
      frameTable = new byte[((data = this.getBlock(5))[0] & 255) * 15];
      System.arraycopy(data, 1, frameTable, 0, frameTable.length);
      this.dispatcher.popFrame();
   }

   /**
    * Standard PNG CRC-32 over data[start, end). After ~ the upper 32 bits of the long are set, but
    * toBigEndian writes only the low 32 bits.
    */
   private static long crc32(byte[] data, int start, int end) {
      if (crcTable == null) {
         crcTable = new long[256];

         for(int n = 0; n < 256; ++n) {
            long value = (long)n;

            for(int bit = 0; bit < 8; ++bit) {
               if ((value & 1L) == 1L) {
                  value = 0xedb88320L ^ value >> 1;
               } else {
                  value >>= 1;
               }
            }

            crcTable[n] = value;
         }
      }

      long crc = 4294967295L;

      for(int pos = start; pos < end; ++pos) {
         // data[pos] is sign-extended to long, but the mask keeps only the low 8 bits, so negative
         // bytes index the table correctly.
         crc = crc >> 8 ^ crcTable[(int)((crc ^ (long)data[pos]) & 255L)];
      }

      return ~crc;
   }

   /**
    * Returns null if the resource cannot be opened or read, as any exception is swallowed.
    */
   private byte[] readResource(String path) {
      byte[] data = null;
      int read = 0;

      try {
         InputStream stream;
         // resource starts with its little-endian payload size
         int size = (stream = this.getClass().getResourceAsStream(path)).read() & 255;
         size |= stream.read() << 8 & '\uff00';
         size |= stream.read() << 16 & 16711680;
         data = new byte[size |= stream.read() << 24 & -16777216];

         // read may return fewer bytes than asked, so the loop keeps going until size bytes are in
         // place.
         while(read < size) {
            read += stream.read(data, read, size - read);
         }

         stream.close();
      } catch (Exception ignored) {
      }

      return data;
   }

   /**
    * Uses only the file part of the id; the returned stream starts with the 4-byte size prefix,
    * which the caller has to skip.
    */
   public final InputStream openResource(int id) {
      return this.getClass().getResourceAsStream(blockPath(id & '\uffff'));
   }

   /**
    * The low 16 bits of id name a file and the high 16 bits name an entry. The file starts with a
    * count byte and then count little-endian offsets, which are absolute within the file. Entry n
    * runs from offset n to offset n+1, and the last entry runs to the end of the file.
    */
   public final byte[] getBlock(int id) {
      int entry = id >> 16 & '\uffff';
      // A low half with its top bit set is a request to drop the cache, not a lookup.
      if ((short)id < 0) {
         this.cachedBlocks = null;
         this.cachedFile = -1;
         this.host.getCanvas().collectGarbage();
         return null;
      } else {
         // Reading any entry of a file that is not yet cached reloads the whole file and discards
         // the previous one.
         if ((id & '\uffff') != this.cachedFile || this.cachedBlocks == null || this.cachedBlocks[entry] == null) {
            this.cachedFile = id & '\uffff';
            byte[] data;
            int count;
            this.cachedBlocks = new byte[count = (data = this.readResource(blockPath(this.cachedFile)))[0] & 255][];

            for(int n = 0; n < count; ++n) {
               int seen = 0;
               int pos = 1;

               // Moves pos forward 4 bytes per earlier entry: entry 2 of a 3-entry file has its
               // offset at bytes 9–12.
               while(seen != n) {
                  pos += 4;
                  if (++seen >= count) {
                     return null;
                  }
               }

               int start = data[pos++] & 255;
               start |= data[pos++] << 8 & '\uff00';
               start |= data[pos++] << 16 & 16711680;
               start |= data[pos++] << 24 & -16777216;
               int length;
               if (seen == count - 1) {
                  length = data.length - start;
               } else {
                  // the next entry's offset ends this one
                  length = data[pos++] & 255;
                  length |= data[pos++] << 8 & '\uff00';
                  length |= data[pos++] << 16 & 16711680;
                  length |= data[pos] << 24 & -16777216;
                  length -= start;
               }

               this.cachedBlocks[n] = new byte[length];
               System.arraycopy(data, start, this.cachedBlocks[n], 0, this.cachedBlocks[n].length);
            }
         }

         // An entry index at or past the file's count throws ArrayIndexOutOfBoundsException.
         return this.cachedBlocks[entry];
      }
   }

   public final Image getImage(int index) {
      return this.loadFrame(index, -1);
   }

   /**
    * A negative paletteIndex means the record's own default palette is used.
    */
   public final Image loadFrame(int index, int paletteIndex) {
      if (paletteIndex < 0) {
         paletteIndex = frameTable[index * 15 + 4] & 255;
         paletteIndex |= (frameTable[index * 15 + 5] & 255) << 8;
      }

      return this.decodeFrame(index, palettes != null ? palettes[paletteIndex] : null);
   }

   /**
    * Any exception while building the image falls back to a prebuilt PNG named after the block's
    * file, for example an absent block or a null palette making encodePng throw.
    */
   private Image decodeFrame(int index, byte[] palette) {
      this.width = 0;
      this.height = 0;
      int blockId = frameTable[index * 15] & 255;
      blockId |= frameTable[index * 15 + 1] << 8 & '\uff00';
      blockId |= frameTable[index * 15 + 2] << 16 & 16711680;
      blockId |= frameTable[index * 15 + 3] << 24 & -16777216;
      byte[] pixels = null;
      Image image = null;

      try {
         pixels = this.getBlock(blockId);
         this.width = frameTable[index * 15 + 6] & 255;
         this.width |= frameTable[index * 15 + 7] << 8 & '\uff00';
         this.width |= frameTable[index * 15 + 8] << 16 & 16711680;
         this.width |= frameTable[index * 15 + 9] << 24 & -16777216;
         this.height = frameTable[index * 15 + 10] & 255;
         this.height |= frameTable[index * 15 + 11] << 8 & '\uff00';
         this.height |= frameTable[index * 15 + 12] << 16 & 16711680;
         this.height |= frameTable[index * 15 + 13] << 24 & -16777216;
         boolean transparent = (frameTable[index * 15 + 14] & 255 & 1) != 0;
         image = this.encodePng(palette, pixels, this.width, this.height, transparent);
      } catch (Exception e) {
         try {
            StringBuffer path;
            (path = new StringBuffer()).append("/b");
            // Only the low 9 bits of blockId are used, as three octal digits, so the fallback
            // names the file and not the entry.
            path.append(blockId >> 6 & 7);
            path.append(blockId >> 3 & 7);
            path.append(blockId & 7);
            path.append(".png");
            image = Image.createImage(path.toString());
         } catch (Exception ignored) {
         }
      }

      return image;
   }

   /**
    * Reads the same table as loadSprite, but decodes through decodeTile.
    */
   public final Image loadTile(int index, int paletteIndex) {
      if (paletteIndex < 0) {
         paletteIndex = imageTable[index * 17 + 4] & 255;
         paletteIndex |= (imageTable[index * 17 + 5] & 255) << 8;
      }
      return this.decodeTile(index, palettes != null ? palettes[paletteIndex] : null);
   }

   /**
    * width and height stay unscaled here, but the PNG is built at width*scaleX by height*scaleY.
    * The block must already hold that many index bytes, because nothing here repeats pixels.
    */
   private Image decodeTile(int index, byte[] palette) {
      this.width = 0;
      this.height = 0;
      this.scaleX = this.scaleY = 0;
      int blockId = imageTable[index * 17] & 255;
      blockId |= imageTable[index * 17 + 1] << 8 & '\uff00';
      blockId |= imageTable[index * 17 + 2] << 16 & 16711680;
      blockId |= imageTable[index * 17 + 3] << 24 & -16777216;
      this.width = imageTable[index * 17 + 6] & 255;
      this.width |= imageTable[index * 17 + 7] << 8 & '\uff00';
      this.width |= imageTable[index * 17 + 8] << 16 & 16711680;
      this.width |= imageTable[index * 17 + 9] << 24 & -16777216;
      this.height = imageTable[index * 17 + 10] & 255;
      this.height |= imageTable[index * 17 + 11] << 8 & '\uff00';
      this.height |= imageTable[index * 17 + 12] << 16 & 16711680;
      this.height |= imageTable[index * 17 + 13] << 24 & -16777216;
      // Scale bytes are signed.
      this.scaleX = (byte)imageTable[index * 17 + 14];
      this.scaleY = (byte)imageTable[index * 17 + 15];
      boolean transparent = (imageTable[index * 17 + 16] & 255 & 1) != 0;
      Image image = null;

      try {
         // Example: width 8 and scaleX 2 give a PNG 16 pixels wide, while this.width still reads
         // 8.
         image = this.encodePng(palette, this.getBlock(blockId), this.width * this.scaleX, this.height * this.scaleY, transparent);
      } catch (Exception e) {
         try {
            StringBuffer path;
            (path = new StringBuffer()).append("/b");
            path.append(blockId >> 6 & 7);
            path.append(blockId >> 3 & 7);
            path.append(blockId & 7);
            path.append(".png");
            image = Image.createImage(path.toString());
         } catch (Exception ignored) {
         }
      }

      return image;
   }

   public final Image loadSprite(int index, int paletteIndex) {
      if (paletteIndex < 0) {
         paletteIndex = imageTable[index * 17 + 4] & 255;
         paletteIndex |= (imageTable[index * 17 + 5] & 255) << 8;
      }

      return this.decodeSprite(index, palettes != null ? palettes[paletteIndex] : null);
   }

   /**
    * Unlike decodeTile, this stores the scaled size in width and height.
    */
   private Image decodeSprite(int index, byte[] palette) {
      Image image = null;
      this.width = 0;
      this.height = 0;
      this.scaleX = this.scaleY = 0;
      int blockId = imageTable[index * 17] & 255;
      blockId |= imageTable[index * 17 + 1] << 8 & '\uff00';
      blockId |= imageTable[index * 17 + 2] << 16 & 16711680;
      blockId |= imageTable[index * 17 + 3] << 24 & -16777216;
      this.width = imageTable[index * 17 + 6] & 255;
      this.width |= imageTable[index * 17 + 7] << 8 & '\uff00';
      this.width |= imageTable[index * 17 + 8] << 16 & 16711680;
      this.width |= imageTable[index * 17 + 9] << 24 & -16777216;
      this.height = imageTable[index * 17 + 10] & 255;
      this.height |= imageTable[index * 17 + 11] << 8 & '\uff00';
      this.height |= imageTable[index * 17 + 12] << 16 & 16711680;
      this.height |= imageTable[index * 17 + 13] << 24 & -16777216;
      this.scaleX = (byte)imageTable[index * 17 + 14];
      this.scaleY = (byte)imageTable[index * 17 + 15];
      this.width *= this.scaleX;
      this.height *= this.scaleY;
      boolean transparent = (imageTable[index * 17 + 16] & 255 & 1) != 0;
      byte[] pixels = null;

      // Only fetching the block is guarded. If it throws, the fallback PNG is used, and otherwise
      // encodePng's exceptions reach the caller.
      try {
         pixels = this.getBlock(blockId);
      } catch (Exception e) {
         try {
            StringBuffer path;
            (path = new StringBuffer()).append("/b");
            path.append(blockId >> 6 & 7);
            path.append(blockId >> 3 & 7);
            path.append(blockId & 7);
            path.append(".png");
            image = Image.createImage(path.toString());
         } catch (Exception ignored) {
         }
      }

      // Also runs when the fallback PNG could not be loaded, in which case encodePng gets a null
      // pixel block.
      if (image == null) {
         image = this.encodePng(palette, pixels, this.width, this.height, transparent);
      }

      return image;
   }

   // Builds an indexed-colour PNG in memory; pixel rows go into uncompressed (stored) deflate blocks.
   private Image encodePng(byte[] palette, byte[] pixels, int width, int height, boolean transparent) {
      // The raw stream holds one filter byte per row plus width pixels per row: pixelCount +
      // height bytes. For example, 100×400 gives 40400 bytes.
      int pixelCount = width * height;
      int idatSize = 0;
      int chunkCount = 0;

      // The raw stream is cut into stored blocks of at most 32767 bytes. For 40400 bytes that is 2
      // chunks, of 32767 and 7633 bytes.
      for(int n = 0; n < pixelCount + height; n += 32767) {
         ++chunkCount;
      }

      byte[][] chunks = new byte[chunkCount][];
      int src = 0;
      int written = 0;

      for(int n = 0; n < chunks.length; ++n) {
         int chunkLength;
         if (pixelCount + height - written < 32767) {
            chunkLength = pixelCount + height - written;
         } else {
            chunkLength = 32767;
         }

         chunks[n] = new byte[chunkLength];

         for(int k = 0; k < chunkLength; ++k) {
            // every row starts with filter type 0, which takes one slot of the stream; a row may
            // start on the last slot of a chunk, its first pixel then lands in the next chunk.
            if ((written + k) % (width + 1) == 0) {
               chunks[n][k] = 0;
            } else {
               chunks[n][k] = pixels[src++];
            }
         }

         // Each chunk adds its data plus 17 bytes: length, type, block flag, LEN/NLEN and CRC.
         written += chunkLength;
         idatSize += 4;
         idatSize = idatSize + IDAT_TYPE.length;
         ++idatSize;
         idatSize += chunkLength;
         idatSize += 4;
         idatSize += 4;
      }

      // Accounts for the zlib header and the Adler-32 trailer, which appear once in the whole
      // stream.
      idatSize += 3;
      idatSize += 4;
      byte[] png;
      // The tRNS chunk adds 13 bytes: length, type, one alpha byte and CRC.
      if (transparent) {
         png = new byte[PNG_SIGNATURE.length + 4 + IHDR_TYPE.length + 8 + IHDR_FIELDS.length + 4 + 4 + PLTE_TYPE.length + palette.length + 4 + 4 + TRNS_TYPE.length + 1 + 4 + idatSize + IEND_CHUNK.length];
      } else {
         png = new byte[PNG_SIGNATURE.length + 4 + IHDR_TYPE.length + 8 + IHDR_FIELDS.length + 4 + 4 + PLTE_TYPE.length + palette.length + 4 + idatSize + IEND_CHUNK.length];
      }

      System.arraycopy(PNG_SIGNATURE, 0, png, 0, PNG_SIGNATURE.length);
      int pos = 0;
      pos += PNG_SIGNATURE.length;
      // IHDR holds width and height as 4 bytes each, followed by IHDR_FIELDS.
      System.arraycopy(toBigEndian(8 + IHDR_FIELDS.length), 0, png, pos, 4);
      pos += 4;
      int chunkStart = pos;
      System.arraycopy(IHDR_TYPE, 0, png, pos, IHDR_TYPE.length);
      pos += IHDR_TYPE.length;
      System.arraycopy(toBigEndian(width), 0, png, pos, 4);
      pos += 4;
      System.arraycopy(toBigEndian(height), 0, png, pos, 4);
      pos += 4;
      System.arraycopy(IHDR_FIELDS, 0, png, pos, IHDR_FIELDS.length);
      pos += IHDR_FIELDS.length;
      // Each CRC covers the chunk type and data but not the length field, which is why chunkStart
      // is set after the length.
      long crc = crc32(png, chunkStart, pos);
      System.arraycopy(toBigEndian(crc), 0, png, pos, 4);
      pos += 4;
      System.arraycopy(toBigEndian(palette.length), 0, png, pos, 4);
      pos += 4;
      chunkStart = pos;
      System.arraycopy(PLTE_TYPE, 0, png, pos, 4);
      pos += 4;
      System.arraycopy(palette, 0, png, pos, palette.length);
      pos += palette.length;
      crc = crc32(png, chunkStart, pos);
      System.arraycopy(toBigEndian(crc), 0, png, pos, 4);
      pos += 4;
      if (transparent) {
         // palette entry 0 is fully transparent
         System.arraycopy(toBigEndian(1L), 0, png, pos, 4);
         pos += 4;
         chunkStart = pos;
         System.arraycopy(TRNS_TYPE, 0, png, pos, 4);
         pos += 4;
         png[pos++] = 0;
         crc = crc32(png, chunkStart, pos);
         System.arraycopy(toBigEndian(crc), 0, png, pos, 4);
         pos += 4;
      }

      // Adler-32 runs across the data bytes of all chunks, so the trailer in the last chunk checks
      // the whole stream.
      int adlerA = 1;
      int adlerB = 0;

      for(int n = 0; n < chunks.length; ++n) {
         // The 4 from IDAT_TYPE.length matches the LEN/NLEN pair. The chunk length adds the flag
         // byte and data, plus 2 header bytes on the first chunk and 4 trailer bytes on the last.
         int length = IDAT_TYPE.length;
         length = length + chunks[n].length;
         ++length;
         if (n == 0) {
            length += 2;
         }

         if (n == chunks.length - 1) {
            length += 4;
         }

         System.arraycopy(toBigEndian(length), 0, png, pos, 4);
         pos += 4;
         chunkStart = pos;
         System.arraycopy(IDAT_TYPE, 0, png, pos, 4);
         pos += 4;
         // zlib header on the first chunk, then the stored block's final flag
         if (chunks.length == 1) {
            png[pos++] = 120;
            png[pos++] = -38;
            png[pos++] = 1;
         } else if (n == 0) {
            png[pos++] = 120;
            png[pos++] = -38;
            png[pos++] = 0;
         } else if (n == chunks.length - 1) {
            png[pos++] = 1;
         } else {
            png[pos++] = 0;
         }

         // LEN is little-endian and NLEN is its ones' complement. For 32767 the bytes are FF 7F 00
         // 80.
         png[pos++] = (byte)chunks[n].length;
         png[pos++] = (byte)(chunks[n].length >>> 8);
         png[pos++] = (byte)(~(chunks[n].length & 255));
         png[pos++] = (byte)(~(chunks[n].length >>> 8 & 255));
         int dataStart = pos;
         System.arraycopy(chunks[n], 0, png, pos, chunks[n].length);
         pos += chunks[n].length;

         // Both sums are reduced mod 65521 at every byte, so they never overflow an int.
         for(int k = 0; k < chunks[n].length; ++k) {
            int sumA = adlerA + (png[dataStart + k] & 255);
            int sumB = sumA + adlerB;
            adlerA = sumA % 65521;
            adlerB = sumB % 65521;
         }

         if (n == chunks.length - 1) {
            // Adler-32 trailer of the zlib stream
            png[pos++] = (byte)(adlerB >> 8);
            png[pos++] = (byte)adlerB;
            png[pos++] = (byte)(adlerA >> 8);
            png[pos++] = (byte)adlerA;
         }

         // Written after the trailer so that the trailer is part of the last chunk's CRC.
         crc = crc32(png, chunkStart, pos);
         System.arraycopy(toBigEndian(crc), 0, png, pos, 4);
         pos += 4;
      }

      System.arraycopy(IEND_CHUNK, 0, png, pos, IEND_CHUNK.length);
      Image image = null;

      try {
         ByteArrayInputStream stream;
         // Returns null if the platform rejects the bytes, as the exception is swallowed.
         image = Image.createImage(stream = new ByteArrayInputStream(png));
         stream.close();
      } catch (Exception ignored) {
      }

      return image;
   }

   /**
    * Keeps only the low 32 bits, most significant byte first: 0x12345678 becomes 12 34 56 78.
    */
   private static byte[] toBigEndian(long value) {
      byte[] bytes = new byte[4];
      bytes[0] = (byte)((int)(value >> 24 & 255L));
      bytes[1] = (byte)((int)(value >> 16 & 255L));
      bytes[2] = (byte)((int)(value >> 8 & 255L));
      bytes[3] = (byte)((int)(value & 255L));
      return bytes;
   }

   /**
    * Big-endian, unlike the little-endian fields parsed elsewhere in this class.
    */
   public static int readInt(byte[] data, int offset) {
      return data[offset] << 24 & -16777216 | data[offset + 1] << 16 & 16711680 | data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255;
   }

   /**
    * Writes the low 9 bits of id as three octal digits: file 5 gives /b005.bin and file 65 gives
    * /b101.bin.
    */
   private static String blockPath(int id) {
      StringBuffer path;
      (path = new StringBuffer(9)).append("/b");
      path.append(id >> 6 & 7);
      path.append(id >> 3 & 7);
      path.append(id & 7);
      path.append(".bin");
      return path.toString();
   }

   /**
    * The same 16-bit little-endian value loadTile uses by default. The short cast makes values of
    * 32768 and above negative.
    */
   public static short getDefaultPalette(int index) {
      return (short)(imageTable[index * 17 + 4] & 255 | (imageTable[index * 17 + 5] & 255) << 8);
   }

   /**
    * Clears the static tables shared by all instances, so run must be called again before any
    * load.
    */
   public final void reset() {
      crcTable = null;
      palettes = null;
      this.cachedBlocks = null;
      this.cachedFile = -1;
      imageTable = null;
      frameTable = null;
   }
}
