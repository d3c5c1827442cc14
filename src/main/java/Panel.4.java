/*
 * Panel stores and restores game state in MIDP record stores, encodes typed values as binary
 * chunks, and draws text from a bitmap font sheet. The same fields take a different meaning in
 * each role. saveGame writes unit, entry and tile-state records for a slot, and loadGame rebuilds
 * the world from them. loadSettings and loadParty restore global tables, options and the three
 * party members. For chunks, the static encoders build byte arrays that writeChunk appends to an
 * instance buffer (buffer2, with length clipY and size capacity) until flushTo empties it;
 * readChunk decodes one chunk into a Panel whose capacity holds the id, clipY the type, chunkSize
 * the payload length and cache the value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Panel {
   public int flags;
   public int charWidth;
   public int clipY;
   public int clipWidth;
   public int tileX;
   public static GameApp app;
   public byte[] buffer2;
   public int[] table;
   public static int status;
   public static byte[] rawData;
   public static byte[] extraData;
   public static int[] tileKinds;
   public static int[] tileParams1;
   public static int[] tileParams2;
   /**
    * loadParty reads this array as the party: it must already hold at least three Panels whose
    * effects vectors are non-null.
    */
   public static Panel[] fontList;
   public static int[] indexTable;
   public static Hashtable lookupTable;
   public static int listLength;
   public static String currentName;
   public int kind;
   public static int mapWidth;
   public static int mapHeight;
   public static Panel active;
   public Image image;
   public int maxHealth;
   public int animSet;
   public int health;
   public int y;
   public int cellSize;
   public int cellSize2;
   public int offsetY;
   public int anchor;
   public boolean alive;
   public boolean visible;
   public int cellWidth;
   public int cellHeight;
   public int anchorX;
   public int armor;
   public int capacity;
   public int ammo;
   public int armorCount;
   /**
    * In loadParty this holds one Panel per effect, with its first stored byte in capacity and a
    * packed value in clipY; loadGame sets it to null for restored units.
    */
   public Vector effects;
   public int chunkSize;
   public static byte[] entryData;
   public static int entryCount;
   public static Vector entries;
   public int[] extraValues;
   /**
    * After readChunk this holds the decoded value; writeChunk casts it to the wrapper class that
    * matches the type code in clipY.
    */
   public Object cache;

   /**
    * Three records are written for slot val: units at 15+val, entries at 24+val, and changed tiles
    * at 33+val. setRecord replaces existing records, so those ids must already exist in the store.
    */
   public static void saveGame(RecordStore store, int val) throws RecordStoreException {
      int actives = countActive();
      // The buffer is sized from countActive(), so the filter below must pick exactly that many
      // units, or the writes run past the end or leave zeroed slots.
      byte[] buff = new byte[actives * 12];
      int count = 0;

      for(int k = 0; k < size(); ++k) {
         if(!isEnemy(k) & getState(k) == 0) {
            Panel li = get(k);
            // Each unit takes 12 bytes, and every value is cut to a signed byte: a health of 200
            // is stored as -56 and read back as -56.
            buff[count * 12 + 0] = (byte)li.kind;
            buff[count * 12 + 1] = (byte)li.health;
            buff[count * 12 + 2] = (byte)li.tileX;
            buff[count * 12 + 3] = (byte)li.y;
            buff[count * 12 + 4] = (byte)li.cellSize2;
            buff[count * 12 + 5] = (byte)li.cellWidth;
            buff[count * 12 + 6] = (byte)li.cellHeight;
            buff[count * 12 + 7] = (byte)li.anchorX;
            buff[count * 12 + 8] = (byte)li.armor;
            buff[count * 12 + 9] = (byte)li.capacity;
            buff[count * 12 + 10] = (byte)li.ammo;
            buff[count * 12 + 11] = (byte)li.armorCount;
            ++count;
         }
      }

      store.setRecord(15 + val, buff, 0, buff.length);
      // Each entry takes 5 bytes in the order tile x, tile y, elevation, kind, flags; loadGame
      // reads the same offsets back into clipY, clipWidth, charWidth, kind and flags.
      byte[] entryBytes = new byte[entries.size() * 5];

      for(int e = 0; e < entries.size(); ++e) {
         entryBytes[e * 5 + 0] = (byte)getTileX(e);
         entryBytes[e * 5 + 1] = (byte)getTileY(e);
         entryBytes[e * 5 + 2] = (byte)getElevation(e);
         entryBytes[e * 5 + 3] = (byte)getKind(e);
         entryBytes[e * 5 + 4] = (byte)getFlags(e);
      }

      store.setRecord(24 + val, entryBytes, 0, entryBytes.length);
      int tileCount = 0;
      // 120 bytes gives room for 30 tile entries of 4 bytes each: column, row, kind code, param1.
      byte[] tileBytes = new byte[120];

      int row;
      int col;
      int lower;
      int upper;
      for(row = 0; row < mapHeight; ++row) {
         for(col = 0; col < mapWidth; ++col) {
            // A cell can add two entries, one for a kind-5 tile on layer 1 and one for a kind-6
            // tile on layer 2.
            if((lower = getTileId(col, row, 1)) >= 0 && getTileKind(lower) == 5) {
               tileBytes[tileCount * 4 + 0] = (byte)col;
               tileBytes[tileCount * 4 + 1] = (byte)row;
               tileBytes[tileCount * 4 + 2] = 5;
               tileBytes[tileCount * 4 + 3] = (byte)getTileParam1(lower);
               ++tileCount;
            }

            if((upper = getTileId(col, row, 2)) >= 0 && getTileKind(upper) == 6) {
               tileBytes[tileCount * 4 + 0] = (byte)col;
               tileBytes[tileCount * 4 + 1] = (byte)row;
               tileBytes[tileCount * 4 + 2] = 6;
               tileBytes[tileCount * 4 + 3] = (byte)getTileParam1(upper);
               ++tileCount;
            }
         }
      }

      // Only the used tileCount*4 bytes are stored, and loadGame takes the entry count from the
      // record size divided by 4.
      store.setRecord(33 + val, tileBytes, 0, tileCount * 4);
   }

   /**
    * Records 9 to 12 each fill one column of a strided GameCore table. The record length is the
    * table length over the stride; for example, a 60-element itemTable gives 10 bytes written to
    * indices 0, 6, …, 54. getRecord throws if a stored record is longer than the buffer.
    */
   public static void loadSettings(RecordStore store) throws RecordStoreException {
      int length = GameCore.itemTable.length / 6;
      byte[] record = new byte[length];
      store.getRecord(9, record, 0);

      int i;
      for(i = 0; i < record.length; ++i) {
         GameCore.itemTable[i * 6] = record[i];
      }

      length = GameCore.questTable.length / 4;
      record = new byte[length];
      store.getRecord(10, record, 0);

      for(i = 0; i < record.length; ++i) {
         GameCore.questTable[i * 4 + 3] = record[i];
      }

      length = GameCore.chestTable.length / 6;
      record = new byte[length];
      store.getRecord(11, record, 0);

      for(i = 0; i < record.length; ++i) {
         GameCore.chestTable[i * 6 + 4] = record[i];
      }

      length = GameCore.npcTable.length / 7;
      record = new byte[length];
      store.getRecord(12, record, 0);

      for(i = 0; i < record.length; ++i) {
         GameCore.npcTable[i * 7 + 6] = record[i];
      }

      // The one-byte buffer is reused for records 2, 3 and 5, while record 4 is copied straight
      // into keyConfig.
      record = new byte[1];
      store.getRecord(2, record, 0);
      GameCore.soundMode = record[0];
      store.getRecord(3, record, 0);
      GameCore.vibrateMode = record[0];
      store.getRecord(4, GameCore.keyConfig, 0);
      store.getRecord(5, record, 0);
      GameCore.languageIndex = record[0];
      GameCore.applyLanguage(record[0]);
      // Record 6 holds four big-endian ints read with DataInputStream; only the value 1 turns
      // hints on.
      byte[] optionRecord = store.getRecord(6);
      ByteArrayInputStream optionBytes = new ByteArrayInputStream(optionRecord);
      DataInputStream optionStream = new DataInputStream(optionBytes);

      try {
         GameCore.hintsEnabled = optionStream.readInt() == 1;
         GameCore.playHours = optionStream.readInt();
         GameCore.playMinutes = optionStream.readInt();
         GameCore.playSeconds = optionStream.readInt();
      } catch (IOException e) {
         // values not read keep their current state
      }

      // Record 8 holds three big-endian ints in the order x, y, map.
      byte[] positionRecord = store.getRecord(8);
      ByteArrayInputStream positionBytes = new ByteArrayInputStream(positionRecord);
      DataInputStream positionStream = new DataInputStream(positionBytes);

      try {
         GameCore.savedX = positionStream.readInt();
         GameCore.savedY = positionStream.readInt();
         GameCore.savedMap = positionStream.readInt();
      } catch (IOException e) {
         // values not read keep their current state
      }

   }

   /**
    * Record 13 is 48 bytes, 16 per member for three members, and booleans count as true only when
    * stored as 1. Record 14 holds the members' effect lists.
    */
   public static void loadParty(RecordStore store) throws RecordStoreException {
      new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      Panel[] members = fontList;
      byte[] record = new byte[48];
      store.getRecord(13, record, 0);

      for(int i = 0; i < 3; ++i) {
         Panel member = members[i];
         member.kind = record[i * 16 + 0];
         member.health = record[i * 16 + 1];
         member.clipY = record[i * 16 + 2];
         member.tileX = record[i * 16 + 3];
         member.y = record[i * 16 + 4];
         member.cellSize2 = record[i * 16 + 5];
         member.anchor = record[i * 16 + 6];
         member.alive = record[i * 16 + 7] == 1;
         member.visible = record[i * 16 + 8] == 1;
         member.armor = record[i * 16 + 9];
         member.capacity = record[i * 16 + 10];
         member.ammo = record[i * 16 + 11];
         member.armorCount = record[i * 16 + 12];
         member.charWidth = record[i * 16 + 13];
         member.flags = record[i * 16 + 14];
         member.maxHealth = record[i * 16 + 15];
         members[i] = member;
         // setShadow is called once the position fields of that member are restored.
         setShadow(member.tileX, member.y, true);
      }

      // Record 14 varies in length: for each member, one count byte is followed by count groups of
      // three bytes. Counts 2, 0, 1 give 1+6+1+1+3 = 12 bytes.
      byte[] effectData = new byte[store.getRecordSize(14)];
      store.getRecord(14, effectData, 0);
      int offset = 0;

      for(int i = 0; i < 3; ++i) {
         Panel member = members[i];
         byte effectCount = effectData[offset];
         // The old effects are cleared before reading, so loading twice does not duplicate them.
         member.effects.removeAllElements();
         ++offset;

         for(int k = 0; k < effectCount; ++k) {
            Panel effect;
            (effect = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)).capacity = effectData[offset];
            ++offset;
            byte low = effectData[offset];
            ++offset;
            byte high = effectData[offset];
            ++offset;
            effect.clipY = packBytes(low, high);
            member.effects.addElement(effect);
         }
      }

   }

   /**
    * Unit, entry and tile state for slot index are rebuilt after reset(). A record with size 0
    * skips that part, so an empty slot leaves the reset state.
    */
   public static void loadGame(RecordStore store, int index) throws Exception {
      entries = new Vector();
      reset();
      int len = store.getRecordSize(15 + index);
      byte[] data;
      int i;
      if(len > 0) {
         data = new byte[len];
         store.getRecord(15 + index, data, 0);

         // Integer division drops any trailing bytes that do not make a full 12-byte unit.
         for(i = 0; i < len / 12; ++i) {
            Panel li = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            li.effects = null;
            initFromRecord(li, data[i * 12 + 0]);
            li.health = data[i * 12 + 1];
            // The bytes are applied in the same offset order that saveGame wrote them.
            placeUnit(li, data[i * 12 + 2], data[i * 12 + 3], data[i * 12 + 4]);
            setStats(li, data[i * 12 + 5], data[i * 12 + 6], data[i * 12 + 7]);
            setWeapon(li, data[i * 12 + 8], data[i * 12 + 9]);
            li.ammo = data[i * 12 + 10];
            li.armorCount = data[i * 12 + 11];
            ResourceLoader.loadUiSprite(li.animSet);
            addUnit(li);
         }
      }

      len = store.getRecordSize(24 + index);
      if(len > 0) {
         data = new byte[len];
         store.getRecord(24 + index, data, 0);

         for(i = 0; i < len / 5; ++i) {
            Panel entry = new Panel(0, 0, 0, 0, 0, 0, 0, 0);
            entry.kind = data[i * 5 + 3];
            entry.flags = data[i * 5 + 4];
            entry.clipY = data[i * 5 + 0];
            entry.clipWidth = data[i * 5 + 1];
            entry.charWidth = data[i * 5 + 2];
            entries.addElement(entry);
         }

         // Every entry's position is marked visited only after all entries are added.
         for(i = 0; i < entries.size(); ++i) {
            setVisited(getTileX(i), getTileY(i), true);
         }
      }

      len = store.getRecordSize(33 + index);
      if(len > 0) {
         data = new byte[len];
         store.getRecord(33 + index, data, 0);

         for(i = 0; i < len / 4; ++i) {
            // Kind code 5 means layer 1 and any other code means layer 2. If the tile's current
            // param1 already equals the saved byte it is left alone; otherwise the tile is
            // replaced by the id from getTileParam2 of the current tile.
            if(data[i * 4 + 2] == 5) {
               if(getTileParam1(getTileId(data[i * 4 + 0], data[i * 4 + 1], 1)) == data[i * 4 + 3]) {
                  continue;
               }

               setTile(data[i * 4 + 0], data[i * 4 + 1], 1, getTileParam2(getTileId(data[i * 4 + 0], data[i * 4 + 1], 1)));
            } else {
               if(getTileParam1(getTileId(data[i * 4 + 0], data[i * 4 + 1], 2)) == data[i * 4 + 3]) {
                  continue;
               }

               setTile(data[i * 4 + 0], data[i * 4 + 1], 2, getTileParam2(getTileId(data[i * 4 + 0], data[i * 4 + 1], 2)));
            }
         }
      }

   }

   // Chunk layout: id (2 bytes), type (1 byte), payload length (4 bytes, little-endian), payload.
   public static byte[] boolChunk(int id, boolean data) {
      // A bool uses type code 1 and an 8-byte array: a 7-byte header plus 1 payload byte. Length
      // bytes 4 to 6 stay zero, so the little-endian length reads as 1.
      byte[] chunk = new byte[8];
      chunk[0] = (byte)id;
      // Only the low 16 bits of id are kept; id 0x12345 is stored as 0x45, 0x23.
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 1;
      chunk[3] = 1;
      chunk[7] = (byte)(data?1:0);
      return chunk;
   }

   public static byte[] byteChunk(int id, byte data) {
      byte[] chunk = new byte[8];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 2;
      chunk[3] = 1;
      chunk[7] = data;
      return chunk;
   }

   public static byte[] shortChunk(int id, short data) {
      byte[] chunk = new byte[9];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 3;
      chunk[3] = 2;
      chunk[7] = (byte)(data & 255);
      // The short is widened with its sign, and the mask keeps only bits 8 to 15; -2 (0xFFFE)
      // becomes 0xFE, 0xFF.
      chunk[8] = (byte)((data & '\uff00') >>> 8);
      return chunk;
   }

   public static byte[] intChunk(int id, int data) {
      byte[] chunk = new byte[11];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 4;
      chunk[3] = 4;
      chunk[7] = (byte)(data & 255);
      chunk[8] = (byte)((data & '\uff00') >>> 8);
      chunk[9] = (byte)((data & 16711680) >>> 16);
      // The mask is 0xFF000000, and the unsigned shift brings the top byte down without sign bits.
      chunk[10] = (byte)((data & -16777216) >>> 24);
      return chunk;
   }

   public static byte[] longChunk(int id, long data) {
      byte[] chunk = new byte[15];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 5;
      chunk[3] = 8;
      chunk[7] = (byte)((int)(data & 255L));

      for(int offset = 1; offset < 8; ++offset) {
         // The multiplication binds tighter than >>>, so byte k holds bits 8k to 8k+7; the result
         // is little-endian like the other types.
         chunk[7 + offset] = (byte)((int)(data >>> offset * 8));
      }

      return chunk;
   }

   /**
    * Returns null when encodeString throws. The length field counts encoded bytes, not characters.
    */
   public static byte[] stringChunk(int id, String data) {
      byte[] stringBytes = null;

      try {
         stringBytes = encodeString(data);
      } catch (IOException ex) {
         System.out.println(new StringBuffer().append("String->bytes:").append(ex.toString()).toString());
         ex.printStackTrace();
         return null;
      }

      byte[] chunk = new byte[7 + stringBytes.length];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 6;
      chunk[3] = (byte)(stringBytes.length & 255);
      chunk[4] = (byte)((stringBytes.length & '\uff00') >>> 8);
      chunk[5] = (byte)((stringBytes.length & 16711680) >>> 16);
      chunk[6] = (byte)((stringBytes.length & -16777216) >>> 24);

      int i;
      for(i = 0; i < stringBytes.length; ++i) {
         chunk[7 + i] = stringBytes[i];
      }

      return chunk;
   }

   public static byte[] bytesChunk(int id, byte[] data) {
      // Type 7 copies the array unchanged after the header; an empty array gives a 7-byte chunk
      // with length 0.
      byte[] chunk = new byte[7 + data.length];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 7;
      chunk[3] = (byte)(data.length & 255);
      chunk[4] = (byte)((data.length & '\uff00') >>> 8);
      chunk[5] = (byte)((data.length & 16711680) >>> 16);
      chunk[6] = (byte)((data.length & -16777216) >>> 24);

      int i;
      for(i = 0; i < data.length; ++i) {
         chunk[7 + i] = data[i];
      }

      return chunk;
   }

   /**
    * Keeps reading until the buffer is full or read reports end of stream. It returns buff.length
    * on success and the negative read result at end of stream, which readChunk tests against -1.
    */
   public static int readFully(InputStream in, byte[] buff) throws IOException {
      int offset = 0;

      int bytesRead;
      do {
         bytesRead = in.read(buff, offset, buff.length - offset);
         offset += bytesRead;
      } while(bytesRead >= 0 && offset < buff.length);

      return bytesRead < 0?bytesRead:buff.length;
   }

   private static byte[] readPayload(InputStream in, int size) throws IOException {
      // Reading in 512-byte blocks means a large declared size is not allocated up front. The
      // method returns null if the stream ends before size bytes arrive, and an empty array when
      // size is 0.
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 512));
      byte[] block = new byte[512];
      int remaining = size;

      while(remaining > 0) {
         int bytesRead = in.read(block, 0, Math.min(remaining, block.length));
         if(bytesRead < 0) {
            return null;
         }

         out.write(block, 0, bytesRead);
         remaining -= bytesRead;
      }

      return out.toByteArray();
   }

   /**
    * A null stream gives a Panel with empty fields rather than null. End of stream at the id, a
    * negative size, a short payload, an unknown type code or any exception all give null.
    */
   public static Panel readChunk(InputStream is) {
      Panel li = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      if(is == null) {
         return li;
      } else {
         try {
            byte[] varInfo = new byte[2];
            if(readFully(is, varInfo) == -1) {
               return null;
            } else {
               // The id is read little-endian from two unsigned bytes into capacity, matching the
               // encoders.
               li.capacity = varInfo[0] & 255 | (varInfo[1] & 255) << 8;
               byte[] varType = new byte[1];
               readFully(is, varType);
               li.clipY = varType[0] & 255;
               byte[] varSize = new byte[4];
               readFully(is, varSize);
               li.chunkSize = varSize[0] & 255 | (varSize[1] & 255) << 8 | (varSize[2] & 255) << 16 | (varSize[3] & 255) << 24;
               // A size with its top bit set decodes as negative and is rejected before any
               // payload is read.
               if(li.chunkSize < 0) {
                  return null;
               }

               byte[] varData = readPayload(is, li.chunkSize);
               if(varData == null) {
                  return null;
               }
               // A payload shorter than its type's width throws an index exception, which the
               // outer catch turns into null.
               switch(li.clipY) {
               case 1:
                  boolean boolValue = varData[0] == 1;
                  li.cache = new Boolean(boolValue);
                  break;
               case 2:
                  byte byteValue = varData[0];
                  li.cache = new Byte(byteValue);
                  break;
               case 3:
                  short shortValue = (short)(varData[0] & 255 | (varData[1] & 255) << 8);
                  li.cache = new Short(shortValue);
                  break;
               case 4:
                  int intValue = varData[0] & 255 | (varData[1] & 255) << 8 | (varData[2] & 255) << 16 | (varData[3] & 255) << 24;
                  li.cache = new Integer(intValue);
                  break;
               case 5:
                  long longValue = (long)(varData[0] & 255);

                  for(int stringValue = 1; stringValue < 8; ++stringValue) {
                     longValue |= ((long)varData[stringValue] & 255L) << stringValue * 8;
                  }

                  li.cache = new Long(longValue);
                  break;
               case 6:
                  try {
                     // If decoding fails, cache stays null but the chunk is still returned.
                     li.cache = decodeString(varData);
                  } catch (IOException ex) {
                     System.out.println(new StringBuffer().append("Array->string").append(ex.toString()).toString());
                     ex.printStackTrace();
                  }
                  break;
               case 7:
                  li.cache = varData;
                  break;
               default:
                  return null;
               }

               return li;
            }
         } catch (Exception ex) {
            System.out.println(new StringBuffer().append(formatDate(System.currentTimeMillis())).append(": getNextChunk(): ").append(ex.toString()).toString());
            ex.printStackTrace();
            return null;
         }
      }
   }

   /**
    * The sheet is a grid with numColumns columns and numChars as the divisor for cell height. A
    * 160×96 image with 16 columns and 8 gives 10×12 cells. color supplies a per-glyph advance
    * width indexed by ch - first.
    */
   public Panel(Image i, byte[] color, int first, int last, int numChars, int numColumns) {
      this.image = i;
      this.kind = first;
      this.flags = last;
      this.clipWidth = numColumns;
      this.buffer2 = color;
      this.charWidth = i.getWidth() / numColumns;
      this.tileX = i.getHeight() / numChars;
   }

   public boolean containsChar(char ch) {
      return ch >= this.kind && ch <= this.flags;
   }

   public int charWidth2(char ch) {
      // Characters outside the range get half the cell width: 5 for a 10-pixel cell.
      return ch >= this.kind && ch <= this.flags?this.buffer2[ch - this.kind]:this.charWidth >>> 1;
   }

   public int getHeight() {
      return this.tileX;
   }

   public int getWidth() {
      return this.charWidth;
   }

   public int getCharHeight() {
      return this.tileX;
   }

   public void drawChar(Graphics graphics, int x, int y, char ch) {
      if(ch < this.kind || ch > this.flags) {
         return;
      }

      // glyph index, then its row and column in the font sheet
      this.maxHealth = ch - this.kind;
      this.animSet = this.maxHealth / this.clipWidth;
      this.health = this.maxHealth % this.clipWidth;
      // clipRect intersects with the current clip and is not restored, so callers must reset the
      // clip before drawing the next character.
      graphics.clipRect(x, y, this.charWidth2(ch), this.getHeight());
      // Anchor 20 is TOP|LEFT. With first 32, 16 columns and 10×12 cells, 'A' (65) is glyph 33, in
      // row 2 and column 1, so the sheet is drawn at x-10, y-24.
      graphics.drawImage(this.image, x - this.health * this.charWidth, y - this.animSet * this.tileX, 20);
   }

   public Panel(int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9, int p10, int p11) {
   }

   /**
    * The arguments are ignored; this builds an empty write buffer with 512 bytes of room and
    * length 0.
    */
   public Panel(int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9, int p10, int p11, int p12) {
      this.capacity = 512;
      this.clipY = 0;
      this.buffer2 = null;
      this.buffer2 = new byte[512];
      this.clipY = 0;
   }

   public synchronized int getDataLength() {
      return this.clipY;
   }

   public void resize(int amount) {
      // Only the first clipY bytes are kept, so amount must be at least clipY.
      byte[] temp = new byte[amount];
      System.arraycopy(this.buffer2, 0, temp, 0, this.clipY);
      this.buffer2 = temp;
      this.capacity = amount;
   }

   public synchronized void append2(byte[] data) {
      if(this.clipY + data.length > this.capacity) {
         // Growth leaves 64 spare bytes: 500 used plus 20 appended resizes to 584.
         this.resize(this.clipY + data.length + 64);
      }

      System.arraycopy(data, 0, this.buffer2, this.clipY, data.length);
      this.clipY += data.length;
   }

   /**
    * The chunk's id comes from li.capacity and its type code from li.clipY, the same fields
    * readChunk fills, so a read chunk can be written back unchanged.
    */
   public void writeChunk(Panel li) {
      byte[] data = null;
      switch(li.clipY) {
         case 1:
            data = boolChunk(li.capacity, ((Boolean)li.cache).booleanValue());
            break;
         case 2:
            data = byteChunk(li.capacity, ((Byte)li.cache).byteValue());
            break;
         case 3:
            data = shortChunk(li.capacity, ((Short)li.cache).shortValue());
            break;
         case 4:
            data = intChunk(li.capacity, ((Integer)li.cache).intValue());
            break;
         case 5:
            data = longChunk(li.capacity, ((Long)li.cache).longValue());
            break;
         case 6:
            data = stringChunk(li.capacity, (String)li.cache);
            break;
         case 7:
            data = bytesChunk(li.capacity, (byte[])((byte[])li.cache));
      }

      this.append2(data);
   }

   public synchronized void flushTo(OutputStream out) throws Exception {
      // The length resets only after a successful write, so data survives a failed write. The
      // array is kept for reuse.
      out.write(this.buffer2, 0, this.clipY);
      this.clipY = 0;
   }

   public static void updateEntryCount() {
      // Each record in entryData takes 15 bytes, and trailing bytes that do not make a full record
      // are not counted.
      entryCount = entryData.length / 15;
   }

   /**
    * The 5-byte layout here is kind, flags, clipY, clipWidth, charWidth, which differs from the
    * save-record order.
    */
   public static void loadEntries(DataInputStream in) throws IOException {
      int dataSize = ResourceLoader.readInt(in);
      byte[] data = ResourceLoader.readBytes(in, dataSize);
      entries = new Vector();
      for(int i = 0; i < data.length / 5; ++i) {
         Panel entry = new Panel(0, 0, 0, 0, 0, 0, 0, 0);
         entry.kind = data[i * 5];
         // A flags byte of -1 asks for a default: getCost for categories 0 and 1, getDrawOffset
         // for category 2. Any other category leaves flags at 0.
         if(data[i * 5 + 1] == -1) {
            if(getCategory(entry.kind) == 0 | getCategory(entry.kind) == 1) {
               entry.flags = getCost(entry.kind);
            } else if(getCategory(entry.kind) == 2) {
               entry.flags = getDrawOffset(entry.kind);
            }
         } else {
            entry.flags = data[i * 5 + 1];
         }
         entry.clipY = data[i * 5 + 2];
         entry.clipWidth = data[i * 5 + 3];
         entry.charWidth = data[i * 5 + 4];
         entries.addElement(entry);
      }
      for(int i = 0; i < entries.size(); ++i) {
         setVisited(getTileX(i), getTileY(i), true);
      }
   }

}
