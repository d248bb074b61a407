/*
 * Builds, registers and matches sets of curve domain parameters, and converts points given as x
 * and y byte arrays to and from prefixed byte blocks. getParams fills a new ParamSet for a numeric
 * id from string constants, and the static block stores the sets for ids 0, 1, 2, 3, 4, 7, 10, 12
 * and 14 in the shared registry; findIndex scans that registry when a set is built from raw
 * arrays. The format field picks the field description: with 24577 the byte length of data sets
 * the coordinate size, with 24578 data is rebuilt from m and k1–k3 and the size is (m + 7) / 8
 * bytes. Call order matters: format must be set before m and k1–k3 so data gets recomputed, and
 * data must exist before coordinates are padded to its length. encodeBlock and decodeBlock read
 * getLength, format, data and state to size, compress and recover coordinates through FieldElement
 * and FieldOps.
 */
package crypto;

import java.util.Hashtable;

/**
 * Holds one parameter set as public byte arrays and ints. Every field can be written directly, so
 * anything that changes format, m or k1–k3 without going through the setters leaves data as it
 * was.
 */
public class ParamSet {
   /**
    * Raw table from Integer id to ParamSet. The static block fills it once at class load, and
    * findIndex reads it to recognise a set built from arrays. It is public and not final, so code
    * elsewhere can add or replace entries, and findIndex will then match against them.
    */
   public static Hashtable registry = new Hashtable();
   /**
    * One zero-length array shared by every caller. decodeBlock hands this same instance out as
    * both coordinates when a block starts with prefix 0.
    */
   public static byte[] EMPTY_BYTES = new byte[0];

   /**
    * Each constant is computed once, at class initialisation, by IntFormatter2.decodeString and is
    * then read by getParams and setState. They sit above the static block because static
    * initialisers run in text order: if they moved below it, getParams would see null strings
    * while the registry is being filled. The first arguments form a chain, for example 129 + 28 =
    * 157 and 157 + 32 = 189, and the exception messages built later in the class fit the same
    * chain (116 + 13 = 129).
    */
   public static final String STR_129 = IntFormatter2.decodeString(129, 28, 37);
   public static final String STR_157 = IntFormatter2.decodeString(157, 32, 14);
   public static final String STR_189 = IntFormatter2.decodeString(189, 40, 91);
   public static final String STR_229 = IntFormatter2.decodeString(229, 40, 89);
   public static final String STR_269 = IntFormatter2.decodeString(269, 48, 17);
   public static final String STR_317 = IntFormatter2.decodeString(317, 48, 84);
   public static final String STR_365 = IntFormatter2.decodeString(365, 56, 28);
   public static final String STR_421 = IntFormatter2.decodeString(421, 56, 10);
   public static final String STR_477 = IntFormatter2.decodeString(477, 64, 87);
   public static final String STR_541 = IntFormatter2.decodeString(541, 64, 64);
   public static final String STR_605 = IntFormatter2.decodeString(605, 96, 31);
   public static final String STR_701 = IntFormatter2.decodeString(701, 132, 5);
   public static final String STR_833 = IntFormatter2.decodeString(833, 42, 58);
   public static final String STR_875 = IntFormatter2.decodeString(875, 60, 122);
   public static final String STR_935 = IntFormatter2.decodeString(935, 72, 31);
   public static final String STR_1007 = IntFormatter2.decodeString(1007, 104, 39);
   public static final String STR_1111 = IntFormatter2.decodeString(1111, 144, 64);
   public static final String STR_1255 = IntFormatter2.decodeString(1255, 28, 113);
   public static final String STR_1283 = IntFormatter2.decodeString(1283, 28, 114);
   public static final String STR_1311 = IntFormatter2.decodeString(1311, 28, 103);
   public static final String STR_1339 = IntFormatter2.decodeString(1339, 28, 106);
   public static final String STR_1367 = IntFormatter2.decodeString(1367, 28, 117);
   public static final String STR_1395 = IntFormatter2.decodeString(1395, 40, 61);
   public static final String STR_1435 = IntFormatter2.decodeString(1435, 28, 123);
   public static final String STR_1463 = IntFormatter2.decodeString(1463, 28, 28);
   public static final String STR_1491 = IntFormatter2.decodeString(1491, 28, 37);
   public static final String STR_1519 = IntFormatter2.decodeString(1519, 28, 62);
   public static final String STR_1547 = IntFormatter2.decodeString(1547, 28, 47);
   public static final String STR_1575 = IntFormatter2.decodeString(1575, 40, 63);
   public static final String STR_1615 = IntFormatter2.decodeString(1615, 32, 126);
   public static final String STR_1647 = IntFormatter2.decodeString(1647, 32, 108);
   public static final String STR_1679 = IntFormatter2.decodeString(1679, 32, 114);
   public static final String STR_1711 = IntFormatter2.decodeString(1711, 32, 111);
   public static final String STR_1743 = IntFormatter2.decodeString(1743, 32, 116);
   public static final String STR_1775 = IntFormatter2.decodeString(1775, 40, 108);
   public static final String STR_1815 = IntFormatter2.decodeString(1815, 32, 75);
   public static final String STR_1847 = IntFormatter2.decodeString(1847, 32, 118);
   public static final String STR_1879 = IntFormatter2.decodeString(1879, 32, 68);
   public static final String STR_1911 = IntFormatter2.decodeString(1911, 32, 74);
   public static final String STR_1943 = IntFormatter2.decodeString(1943, 32, 28);
   public static final String STR_1975 = IntFormatter2.decodeString(1975, 40, 103);
   public static final String STR_2015 = IntFormatter2.decodeString(2015, 42, 107);
   public static final String STR_2057 = IntFormatter2.decodeString(2057, 40, 73);
   public static final String STR_2097 = IntFormatter2.decodeString(2097, 40, 48);
   public static final String STR_2137 = IntFormatter2.decodeString(2137, 40, 90);
   public static final String STR_2177 = IntFormatter2.decodeString(2177, 40, 85);
   public static final String STR_2217 = IntFormatter2.decodeString(2217, 42, 17);
   public static final String STR_2259 = IntFormatter2.decodeString(2259, 40, 6);
   public static final String STR_2299 = IntFormatter2.decodeString(2299, 40, 43);
   public static final String STR_2339 = IntFormatter2.decodeString(2339, 40, 54);
   public static final String STR_2379 = IntFormatter2.decodeString(2379, 40, 12);
   public static final String STR_2419 = IntFormatter2.decodeString(2419, 40, 9);
   public static final String STR_2459 = IntFormatter2.decodeString(2459, 42, 76);
   public static final String STR_2501 = IntFormatter2.decodeString(2501, 40, 56);
   public static final String STR_2541 = IntFormatter2.decodeString(2541, 40, 71);
   public static final String STR_2581 = IntFormatter2.decodeString(2581, 40, 59);
   public static final String STR_2621 = IntFormatter2.decodeString(2621, 48, 39);
   public static final String STR_2669 = IntFormatter2.decodeString(2669, 48, 3);
   public static final String STR_2717 = IntFormatter2.decodeString(2717, 48, 66);
   public static final String STR_2765 = IntFormatter2.decodeString(2765, 48, 27);
   public static final String STR_2813 = IntFormatter2.decodeString(2813, 48, 49);
   public static final String STR_2861 = IntFormatter2.decodeString(2861, 48, 82);
   public static final String STR_2909 = IntFormatter2.decodeString(2909, 48, 0);
   public static final String STR_2957 = IntFormatter2.decodeString(2957, 48, 72);
   public static final String STR_3005 = IntFormatter2.decodeString(3005, 40, 26);
   public static final String STR_3045 = IntFormatter2.decodeString(3045, 58, 121);
   public static final String STR_3103 = IntFormatter2.decodeString(3103, 56, 87);
   public static final String STR_3159 = IntFormatter2.decodeString(3159, 56, 46);
   public static final String STR_3215 = IntFormatter2.decodeString(3215, 56, 98);
   public static final String STR_3271 = IntFormatter2.decodeString(3271, 56, 12);
   public static final String STR_3327 = IntFormatter2.decodeString(3327, 56, 9);
   public static final String STR_3383 = IntFormatter2.decodeString(3383, 56, 22);
   public static final String STR_3439 = IntFormatter2.decodeString(3439, 56, 42);
   public static final String STR_3495 = IntFormatter2.decodeString(3495, 40, 95);
   public static final String STR_3535 = IntFormatter2.decodeString(3535, 64, 90);
   public static final String STR_3599 = IntFormatter2.decodeString(3599, 64, 27);
   public static final String STR_3663 = IntFormatter2.decodeString(3663, 64, 89);
   public static final String STR_3727 = IntFormatter2.decodeString(3727, 64, 2);
   public static final String STR_3791 = IntFormatter2.decodeString(3791, 64, 4);
   public static final String STR_3855 = IntFormatter2.decodeString(3855, 64, 79);
   public static final String STR_3919 = IntFormatter2.decodeString(3919, 64, 118);
   public static final String STR_3983 = IntFormatter2.decodeString(3983, 64, 125);
   public static final String STR_4047 = IntFormatter2.decodeString(4047, 40, 54);
   public static final String STR_4087 = IntFormatter2.decodeString(4087, 96, 4);
   public static final String STR_4183 = IntFormatter2.decodeString(4183, 96, 109);
   public static final String STR_4279 = IntFormatter2.decodeString(4279, 96, 13);
   public static final String STR_4375 = IntFormatter2.decodeString(4375, 96, 52);
   public static final String STR_4471 = IntFormatter2.decodeString(4471, 96, 32);
   public static final String STR_4567 = IntFormatter2.decodeString(4567, 40, 44);
   public static final String STR_4607 = IntFormatter2.decodeString(4607, 132, 54);
   public static final String STR_4739 = IntFormatter2.decodeString(4739, 132, 11);
   public static final String STR_4871 = IntFormatter2.decodeString(4871, 132, 22);
   public static final String STR_5003 = IntFormatter2.decodeString(5003, 132, 86);
   public static final String STR_5135 = IntFormatter2.decodeString(5135, 132, 56);
   public static final String STR_5267 = IntFormatter2.decodeString(5267, 40, 124);
   public static final String STR_5307 = IntFormatter2.decodeString(5307, 30, 104);
   public static final String STR_5337 = IntFormatter2.decodeString(5337, 30, 34);
   public static final String STR_5367 = IntFormatter2.decodeString(5367, 30, 107);
   public static final String STR_5397 = IntFormatter2.decodeString(5397, 30, 93);
   public static final String STR_5427 = IntFormatter2.decodeString(5427, 30, 9);
   public static final String STR_5457 = IntFormatter2.decodeString(5457, 40, 88);
   public static final String STR_5497 = IntFormatter2.decodeString(5497, 30, 122);
   public static final String STR_5527 = IntFormatter2.decodeString(5527, 30, 32);
   public static final String STR_5557 = IntFormatter2.decodeString(5557, 30, 63);
   public static final String STR_5587 = IntFormatter2.decodeString(5587, 30, 49);
   public static final String STR_5617 = IntFormatter2.decodeString(5617, 30, 102);
   public static final String STR_5647 = IntFormatter2.decodeString(5647, 40, 32);
   public static final String STR_5687 = IntFormatter2.decodeString(5687, 34, 15);
   public static final String STR_5721 = IntFormatter2.decodeString(5721, 34, 97);
   public static final String STR_5755 = IntFormatter2.decodeString(5755, 34, 42);
   public static final String STR_5789 = IntFormatter2.decodeString(5789, 34, 4);
   public static final String STR_5823 = IntFormatter2.decodeString(5823, 34, 4);
   public static final String STR_5857 = IntFormatter2.decodeString(5857, 40, 0);
   public static final String STR_5897 = IntFormatter2.decodeString(5897, 34, 83);
   public static final String STR_5931 = IntFormatter2.decodeString(5931, 34, 57);
   public static final String STR_5965 = IntFormatter2.decodeString(5965, 34, 106);
   public static final String STR_5999 = IntFormatter2.decodeString(5999, 34, 32);
   public static final String STR_6033 = IntFormatter2.decodeString(6033, 34, 71);
   public static final String STR_6067 = IntFormatter2.decodeString(6067, 40, 102);
   public static final String STR_6107 = IntFormatter2.decodeString(6107, 42, 39);
   public static final String STR_6149 = IntFormatter2.decodeString(6149, 42, 92);
   public static final String STR_6191 = IntFormatter2.decodeString(6191, 42, 113);
   public static final String STR_6233 = IntFormatter2.decodeString(6233, 42, 107);
   public static final String STR_6275 = IntFormatter2.decodeString(6275, 42, 68);
   public static final String STR_6317 = IntFormatter2.decodeString(6317, 42, 37);
   public static final String STR_6359 = IntFormatter2.decodeString(6359, 42, 35);
   public static final String STR_6401 = IntFormatter2.decodeString(6401, 42, 62);
   public static final String STR_6443 = IntFormatter2.decodeString(6443, 40, 8);
   public static final String STR_6483 = IntFormatter2.decodeString(6483, 42, 88);
   public static final String STR_6525 = IntFormatter2.decodeString(6525, 42, 99);
   public static final String STR_6567 = IntFormatter2.decodeString(6567, 42, 48);
   public static final String STR_6609 = IntFormatter2.decodeString(6609, 40, 27);
   public static final String STR_6649 = IntFormatter2.decodeString(6649, 40, 100);
   public static final String STR_6689 = IntFormatter2.decodeString(6689, 50, 100);
   public static final String STR_6739 = IntFormatter2.decodeString(6739, 50, 53);
   public static final String STR_6789 = IntFormatter2.decodeString(6789, 50, 36);
   public static final String STR_6839 = IntFormatter2.decodeString(6839, 50, 60);
   public static final String STR_6889 = IntFormatter2.decodeString(6889, 50, 104);
   public static final String STR_6939 = IntFormatter2.decodeString(6939, 40, 4);
   public static final String STR_6979 = IntFormatter2.decodeString(6979, 50, 76);
   public static final String STR_7029 = IntFormatter2.decodeString(7029, 50, 126);
   public static final String STR_7079 = IntFormatter2.decodeString(7079, 50, 15);
   public static final String STR_7129 = IntFormatter2.decodeString(7129, 50, 118);
   public static final String STR_7179 = IntFormatter2.decodeString(7179, 50, 105);
   public static final String STR_7229 = IntFormatter2.decodeString(7229, 40, 1);
   public static final String STR_7269 = IntFormatter2.decodeString(7269, 58, 76);
   public static final String STR_7327 = IntFormatter2.decodeString(7327, 60, 45);
   public static final String STR_7387 = IntFormatter2.decodeString(7387, 60, 60);
   public static final String STR_7447 = IntFormatter2.decodeString(7447, 58, 79);
   public static final String STR_7505 = IntFormatter2.decodeString(7505, 60, 107);
   public static final String STR_7565 = IntFormatter2.decodeString(7565, 58, 85);
   public static final String STR_7623 = IntFormatter2.decodeString(7623, 60, 75);
   public static final String STR_7683 = IntFormatter2.decodeString(7683, 40, 85);
   public static final String STR_7723 = IntFormatter2.decodeString(7723, 60, 8);
   public static final String STR_7783 = IntFormatter2.decodeString(7783, 60, 127);
   public static final String STR_7843 = IntFormatter2.decodeString(7843, 60, 12);
   public static final String STR_7903 = IntFormatter2.decodeString(7903, 72, 33);
   public static final String STR_7975 = IntFormatter2.decodeString(7975, 72, 12);
   public static final String STR_8047 = IntFormatter2.decodeString(8047, 72, 88);
   public static final String STR_8119 = IntFormatter2.decodeString(8119, 72, 81);
   public static final String STR_8191 = IntFormatter2.decodeString(8191, 72, 44);
   public static final String STR_8263 = IntFormatter2.decodeString(8263, 72, 108);
   public static final String STR_8335 = IntFormatter2.decodeString(8335, 72, 28);
   public static final String STR_8407 = IntFormatter2.decodeString(8407, 40, 49);
   public static final String STR_8447 = IntFormatter2.decodeString(8447, 104, 104);
   public static final String STR_8551 = IntFormatter2.decodeString(8551, 104, 71);
   public static final String STR_8655 = IntFormatter2.decodeString(8655, 104, 46);
   public static final String STR_8759 = IntFormatter2.decodeString(8759, 104, 13);
   public static final String STR_8863 = IntFormatter2.decodeString(8863, 104, 104);
   public static final String STR_8967 = IntFormatter2.decodeString(8967, 104, 121);
   public static final String STR_9071 = IntFormatter2.decodeString(9071, 104, 113);
   public static final String STR_9175 = IntFormatter2.decodeString(9175, 40, 113);
   public static final String STR_9215 = IntFormatter2.decodeString(9215, 144, 30);
   public static final String STR_9359 = IntFormatter2.decodeString(9359, 144, 113);
   public static final String STR_9503 = IntFormatter2.decodeString(9503, 144, 127);
   public static final String STR_9647 = IntFormatter2.decodeString(9647, 144, 39);
   public static final String STR_9791 = IntFormatter2.decodeString(9791, 144, 18);
   public static final String STR_9935 = IntFormatter2.decodeString(9935, 144, 115);
   public static final String STR_10079 = IntFormatter2.decodeString(10079, 144, 82);
   public static final String STR_10223 = IntFormatter2.decodeString(10223, 40, 105);
   public static final String STR_10263 = IntFormatter2.decodeString(10263, 64, 122);
   public static final String STR_10327 = IntFormatter2.decodeString(10327, 64, 112);
   public static final String STR_10391 = IntFormatter2.decodeString(10391, 64, 23);
   public static final String STR_10455 = IntFormatter2.decodeString(10455, 64, 91);
   public static final String STR_10519 = IntFormatter2.decodeString(10519, 64, 72);
   public static final String STR_10583 = IntFormatter2.decodeString(10583, 64, 6);
   public static final String STR_10647 = IntFormatter2.decodeString(10647, 64, 119);
   public static final String STR_10711 = IntFormatter2.decodeString(10711, 64, 73);
   public static final String STR_10775 = IntFormatter2.decodeString(10775, 64, 9);
   public static final String STR_10839 = IntFormatter2.decodeString(10839, 64, 25);
   public static final String STR_10903 = IntFormatter2.decodeString(10903, 64, 116);
   public static final String STR_10967 = IntFormatter2.decodeString(10967, 64, 99);
   public static final String STR_11031 = IntFormatter2.decodeString(11031, 64, 93);
   public static final String STR_11095 = IntFormatter2.decodeString(11095, 64, 49);
   public static final String STR_11159 = IntFormatter2.decodeString(11159, 64, 38);
   public static final String STR_11223 = IntFormatter2.decodeString(11223, 64, 52);
   public static final String STR_11287 = IntFormatter2.decodeString(11287, 64, 34);
   public static final String STR_11351 = IntFormatter2.decodeString(11351, 4, 104);
   public static final String STR_11355 = IntFormatter2.decodeString(11355, 64, 58);
   public static final String STR_11419 = IntFormatter2.decodeString(11419, 64, 91);
   public static final String STR_11483 = IntFormatter2.decodeString(11483, 64, 68);
   public static final String STR_11547 = IntFormatter2.decodeString(11547, 64, 14);
   public static final String STR_11611 = IntFormatter2.decodeString(11611, 64, 127);
   public static final String STR_11675 = IntFormatter2.decodeString(11675, 64, 70);
   public static final String STR_11739 = IntFormatter2.decodeString(11739, 64, 7);
   public static final String STR_11803 = IntFormatter2.decodeString(11803, 64, 84);
   public static final String STR_11867 = IntFormatter2.decodeString(11867, 64, 85);
   public static final String STR_11931 = IntFormatter2.decodeString(11931, 64, 36);
   public static final String STR_11995 = IntFormatter2.decodeString(11995, 4, 86);
   public static final String STR_11999 = IntFormatter2.decodeString(11999, 64, 73);
   public static final String STR_12063 = IntFormatter2.decodeString(12063, 64, 53);
   public static final String STR_12127 = IntFormatter2.decodeString(12127, 64, 106);
   public static final String STR_12191 = IntFormatter2.decodeString(12191, 64, 113);
   public static final String STR_12255 = IntFormatter2.decodeString(12255, 40, 31);
   public static final String STR_12295 = IntFormatter2.decodeString(12295, 40, 102);
   public static final String STR_12335 = IntFormatter2.decodeString(12335, 40, 51);
   public static final String STR_12375 = IntFormatter2.decodeString(12375, 40, 98);
   public static final String STR_12415 = IntFormatter2.decodeString(12415, 40, 59);
   public static final String STR_12455 = IntFormatter2.decodeString(12455, 40, 35);
   public static final String STR_12495 = IntFormatter2.decodeString(12495, 40, 45);
   public static final String STR_12535 = IntFormatter2.decodeString(12535, 40, 116);
   public static final String STR_12575 = IntFormatter2.decodeString(12575, 40, 75);
   public static final String STR_12615 = IntFormatter2.decodeString(12615, 40, 36);
   public static final String STR_12655 = IntFormatter2.decodeString(12655, 40, 71);
   public static final String STR_12695 = IntFormatter2.decodeString(12695, 40, 35);
   public static final String STR_12735 = IntFormatter2.decodeString(12735, 48, 54);
   public static final String STR_12783 = IntFormatter2.decodeString(12783, 48, 27);
   public static final String STR_12831 = IntFormatter2.decodeString(12831, 48, 18);
   public static final String STR_12879 = IntFormatter2.decodeString(12879, 48, 77);
   public static final String STR_12927 = IntFormatter2.decodeString(12927, 48, 59);
   public static final String STR_12975 = IntFormatter2.decodeString(12975, 48, 91);
   public static final String STR_13023 = IntFormatter2.decodeString(13023, 48, 91);
   public static final String STR_13071 = IntFormatter2.decodeString(13071, 48, 54);
   public static final String STR_13119 = IntFormatter2.decodeString(13119, 48, 57);
   public static final String STR_13167 = IntFormatter2.decodeString(13167, 48, 32);
   public static final String STR_13215 = IntFormatter2.decodeString(13215, 48, 72);
   public static final String STR_13263 = IntFormatter2.decodeString(13263, 48, 127);
   public static final String STR_13311 = IntFormatter2.decodeString(13311, 56, 3);
   public static final String STR_13367 = IntFormatter2.decodeString(13367, 56, 105);
   public static final String STR_13423 = IntFormatter2.decodeString(13423, 56, 69);
   public static final String STR_13479 = IntFormatter2.decodeString(13479, 56, 77);
   public static final String STR_13535 = IntFormatter2.decodeString(13535, 56, 96);
   public static final String STR_13591 = IntFormatter2.decodeString(13591, 56, 67);
   public static final String STR_13647 = IntFormatter2.decodeString(13647, 56, 4);
   public static final String STR_13703 = IntFormatter2.decodeString(13703, 56, 53);
   public static final String STR_13759 = IntFormatter2.decodeString(13759, 56, 63);
   public static final String STR_13815 = IntFormatter2.decodeString(13815, 56, 120);
   public static final String STR_13871 = IntFormatter2.decodeString(13871, 56, 101);
   public static final String STR_13927 = IntFormatter2.decodeString(13927, 56, 107);
   public static final String STR_13983 = IntFormatter2.decodeString(13983, 64, 46);
   public static final String STR_14047 = IntFormatter2.decodeString(14047, 64, 44);
   public static final String STR_14111 = IntFormatter2.decodeString(14111, 64, 51);
   public static final String STR_14175 = IntFormatter2.decodeString(14175, 64, 89);
   public static final String STR_14239 = IntFormatter2.decodeString(14239, 64, 45);
   public static final String STR_14303 = IntFormatter2.decodeString(14303, 64, 4);
   public static final String STR_14367 = IntFormatter2.decodeString(14367, 64, 124);
   public static final String STR_14431 = IntFormatter2.decodeString(14431, 64, 59);
   public static final String STR_14495 = IntFormatter2.decodeString(14495, 64, 52);
   public static final String STR_14559 = IntFormatter2.decodeString(14559, 64, 55);
   public static final String STR_14623 = IntFormatter2.decodeString(14623, 64, 48);
   public static final String STR_14687 = IntFormatter2.decodeString(14687, 64, 108);
   public static final String STR_14751 = IntFormatter2.decodeString(14751, 80, 64);
   public static final String STR_14831 = IntFormatter2.decodeString(14831, 80, 78);
   public static final String STR_14911 = IntFormatter2.decodeString(14911, 80, 33);
   public static final String STR_14991 = IntFormatter2.decodeString(14991, 80, 1);
   public static final String STR_15071 = IntFormatter2.decodeString(15071, 80, 37);
   public static final String STR_15151 = IntFormatter2.decodeString(15151, 80, 32);
   public static final String STR_15231 = IntFormatter2.decodeString(15231, 80, 10);
   public static final String STR_15311 = IntFormatter2.decodeString(15311, 80, 50);
   public static final String STR_15391 = IntFormatter2.decodeString(15391, 80, 113);
   public static final String STR_15471 = IntFormatter2.decodeString(15471, 80, 34);
   public static final String STR_15551 = IntFormatter2.decodeString(15551, 80, 88);
   public static final String STR_15631 = IntFormatter2.decodeString(15631, 80, 104);
   public static final String STR_15711 = IntFormatter2.decodeString(15711, 96, 114);
   public static final String STR_15807 = IntFormatter2.decodeString(15807, 96, 62);
   public static final String STR_15903 = IntFormatter2.decodeString(15903, 96, 101);
   public static final String STR_15999 = IntFormatter2.decodeString(15999, 96, 111);
   public static final String STR_16095 = IntFormatter2.decodeString(16095, 96, 88);
   public static final String STR_16191 = IntFormatter2.decodeString(16191, 96, 109);
   public static final String STR_16287 = IntFormatter2.decodeString(16287, 96, 119);
   public static final String STR_16383 = IntFormatter2.decodeString(16383, 96, 27);
   public static final String STR_16479 = IntFormatter2.decodeString(16479, 96, 77);
   public static final String STR_16575 = IntFormatter2.decodeString(16575, 96, 7);
   public static final String STR_16671 = IntFormatter2.decodeString(16671, 96, 99);
   public static final String STR_16767 = IntFormatter2.decodeString(16767, 96, 45);
   public static final String STR_16863 = IntFormatter2.decodeString(16863, 128, 107);
   public static final String STR_16991 = IntFormatter2.decodeString(16991, 128, 111);
   public static final String STR_17119 = IntFormatter2.decodeString(17119, 128, 61);
   public static final String STR_17247 = IntFormatter2.decodeString(17247, 128, 5);
   public static final String STR_17375 = IntFormatter2.decodeString(17375, 128, 102);
   public static final String STR_17503 = IntFormatter2.decodeString(17503, 128, 106);
   public static final String STR_17631 = IntFormatter2.decodeString(17631, 128, 91);
   public static final String STR_17759 = IntFormatter2.decodeString(17759, 128, 59);
   public static final String STR_17887 = IntFormatter2.decodeString(17887, 128, 22);
   public static final String STR_18015 = IntFormatter2.decodeString(18015, 128, 7);
   public static final String STR_18143 = IntFormatter2.decodeString(18143, 128, 35);
   public static final String STR_18271 = IntFormatter2.decodeString(18271, 128, 43);
   public static final String STR_18399 = IntFormatter2.decodeString(18399, 64, 23);
   public static final String STR_18463 = IntFormatter2.decodeString(18463, 64, 105);
   public static final String STR_18527 = IntFormatter2.decodeString(18527, 64, 22);
   public static final String STR_18591 = IntFormatter2.decodeString(18591, 64, 91);
   public static final String STR_18655 = IntFormatter2.decodeString(18655, 64, 35);
   public static final String STR_18719 = IntFormatter2.decodeString(18719, 64, 23);
   public static final String STR_18783 = IntFormatter2.decodeString(18783, 6, 50);
   public static final String STR_18789 = IntFormatter2.decodeString(18789, 112, 11);
   public static final String STR_18901 = IntFormatter2.decodeString(18901, 112, 93);
   public static final String STR_19013 = IntFormatter2.decodeString(19013, 112, 33);

   /**
    * For format 24577 the length of this array is the coordinate size, and getParams pads modulus,
    * coefficientA, coefficientB and generator to it. For format 24578 it holds the field
    * polynomial bytes, written by computeData or setData. It stays null after the no-argument
    * constructor, and getLength and the padding calls in getParams would fail on that null.
    */
   public byte[] data = null;
   /**
    * getParams pads this array to data.length. decodeBlock converts it into a FieldElement and
    * passes it to the y-recovery routines.
    */
   public byte[] modulus = null;
   public byte[] coefficientA = null;
   public byte[] coefficientB = null;
   public byte[] generator = null;
   /**
    * Unlike the coordinate fields, getParams decodes this at its natural byte length (length
    * argument 0), so it carries no left padding.
    */
   public byte[] order = null;
   /**
    * Stays null for many ids, including 3, 4, 7, 10, 12, 14, 19, 24 and 58 to 77. findIndex does
    * not compare it, so two sets that differ only here still match.
    */
   public byte[] cofactor = null;
   /**
    * getParams sets it per id to 1, 2, 4 or 8, and findIndex copies it from a matched registry
    * entry.
    */
   public int version = 1;
   /**
    * Used only with format 24578: m together with k1, k2 and k3 is what computeData turns into
    * data, and getLength derives the byte size from m alone.
    */
   public int m = 0;
   public int k1 = 0;
   public int k2 = 0;
   public int k3 = 0;
   /**
    * Starts at 24576, a value that setState rejects. setState records only 24832 to 24842, and
    * encodeBlock and decodeBlock pass the value on to FieldOps.
    */
   public int state = 24576;
   /**
    * 24576 is the starting value, 24577 and 24578 are the two field descriptions this class
    * handles, and encodeBlock throws on any other value when it compresses.
    */
   public int format = 24576;
   /**
    * -1 means not yet identified. getParams stores the requested id here, and findIndex stores
    * either the matching registry key or 80.
    */
   public int index = -1;

   static {
      // A single try covers every put. If one getParams call throws TlsException, none of the
      // later ids are registered and the exception is dropped, so the registry ends up partial
      // with no signal to callers.
      try {
         // Only ids 0, 1, 2, 3, 4, 7, 10, 12 and 14 are registered. A set equal to any other id's
         // parameters is therefore not recognised by findIndex and gets index 80.
         ChallengeUtil.mapPut(registry, Integer.valueOf(0), getParams(0));
         ChallengeUtil.mapPut(registry, Integer.valueOf(1), getParams(1));
         ChallengeUtil.mapPut(registry, Integer.valueOf(2), getParams(2));
         ChallengeUtil.mapPut(registry, Integer.valueOf(3), getParams(3));
         ChallengeUtil.mapPut(registry, Integer.valueOf(4), getParams(4));
         ChallengeUtil.mapPut(registry, Integer.valueOf(7), getParams(7));
         ChallengeUtil.mapPut(registry, Integer.valueOf(10), getParams(10));
         ChallengeUtil.mapPut(registry, Integer.valueOf(12), getParams(12));
         ChallengeUtil.mapPut(registry, Integer.valueOf(14), getParams(14));
      } catch (TlsException ignored) {
      }
   }

   /**
    * Leaves every default in place: data null, format 24576 and index -1. With format 24576,
    * getLength takes the m branch and the k setters do not recompute data.
    */
   public ParamSet() {
   }

   /**
    * Each case sets the field description first, then makes sure data exists, then decodes the
    * coordinate values. modulus, coefficientA, coefficientB and generator are left-padded to
    * data.length, while order and cofactor keep their natural length. Ids 0 to 32 and 58 to 79 are
    * accepted and anything else throws TlsException. The returned object is new on each call, so
    * callers may change it without affecting the registry.
    */
   public static ParamSet getParams(int id) throws TlsException {
      ParamSet params = new ParamSet();
      switch(id) {
      case 0:
         // setState(24835) sets format 24577 and calls TextUtil.emit with this object. Nothing
         // else runs before params.data.length is read on the next line, so this case relies on
         // that call having left data set.
         params.setState(24835);
         // decodeHex pads on the left up to data.length. For example, with a 32-byte data array a
         // 30-byte hex value becomes 2 zero bytes followed by its 30 bytes.
         params.modulus = decodeHex(STR_3727, params.data.length);
         params.coefficientA = decodeHex(STR_3791, params.data.length);
         // A length of 0 never exceeds the hex byte count, so order is stored exactly as its hex
         // digits give it, with no padding.
         params.order = decodeHex(STR_3855, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_3919, params.data.length);
         params.generator = decodeHex(STR_3983, params.data.length);
         params.cofactor = decodeHex(STR_4047, 0);
         break;
      case 1:
         params.setState(24836);
         params.modulus = decodeHex(STR_4087, params.data.length);
         params.coefficientA = decodeHex(STR_4183, params.data.length);
         params.order = decodeHex(STR_4279, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_4375, params.data.length);
         params.generator = decodeHex(STR_4471, params.data.length);
         params.cofactor = decodeHex(STR_4567, 0);
         break;
      case 2:
         params.setState(24837);
         params.modulus = decodeHex(STR_4607, params.data.length);
         params.coefficientA = decodeHex(STR_4739, params.data.length);
         params.order = decodeHex(STR_4871, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_5003, params.data.length);
         params.generator = decodeHex(STR_5135, params.data.length);
         params.cofactor = decodeHex(STR_5267, 0);
         break;
      case 3:
         // setFormat comes first because setState(24832) leaves format untouched. Without it,
         // format would stay at 24576 and getLength would take the m branch.
         params.setFormat(24577);
         params.setState(24832);
         // This emit call, given params, is the last step before data.length is read, so case 3
         // relies on it to have set data.
         TextUtil.emit(false, STR_18527, 0, params);
         params.modulus = decodeHex(STR_18399, params.data.length);
         params.coefficientA = decodeHex(STR_18463, params.data.length);
         params.order = decodeHex(STR_18591, 0);
         // version is 8 here; no other case uses that value.
         params.version = 8;
         params.coefficientB = decodeHex(STR_18655, params.data.length);
         params.generator = decodeHex(STR_18719, params.data.length);
         break;
      case 4:
         params.setFormat(24577);
         params.setState(24832);
         TextUtil.emit(false, STR_18789, 0, params);
         params.modulus = decodeHex(STR_18783, params.data.length);
         // A short literal is widened to the field size. For example, with data.length 32, "01"
         // becomes 31 zero bytes followed by 0x01.
         params.coefficientA = decodeHex("01", params.data.length);
         params.order = decodeHex(STR_18901, 0);
         params.version = 4;
         params.coefficientB = decodeHex("05", params.data.length);
         params.generator = decodeHex(STR_19013, params.data.length);
         break;
      case 5:
         // 24832 changes nothing but the recorded state, so putting it before or after setFormat
         // gives the same result.
         params.setState(24832);
         params.setFormat(24577);
         // Ids 5 and 6 pass the same string to emit but decode different modulus, coefficient and
         // order values.
         TextUtil.emit(false, STR_157, 0, params);
         params.modulus = decodeHex(STR_1615, params.data.length);
         params.coefficientA = decodeHex(STR_1647, params.data.length);
         params.order = decodeHex(STR_1679, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_1711, params.data.length);
         params.generator = decodeHex(STR_1743, params.data.length);
         params.cofactor = decodeHex(STR_1775, 0);
         break;
      case 6:
         params.setState(24832);
         params.setFormat(24577);
         TextUtil.emit(false, STR_157, 0, params);
         params.modulus = decodeHex(STR_1815, params.data.length);
         params.coefficientA = decodeHex(STR_1847, params.data.length);
         params.order = decodeHex(STR_1879, 0);
         params.version = 4;
         params.coefficientB = decodeHex(STR_1911, params.data.length);
         params.generator = decodeHex(STR_1943, params.data.length);
         params.cofactor = decodeHex(STR_1975, 0);
         break;
      case 7:
         params.setState(24832);
         params.setFormat(24577);
         // Format is already 24577, so setData stores the decoded bytes without extracting m and
         // k1–k3. Length 0 keeps the hex value's own byte count.
         params.setData(decodeHex(STR_189, 0));
         // "00" padded to data.length yields an array of zeros the size of the field. bytesEqual
         // treats it as equal to any other all-zero or empty array.
         params.modulus = decodeHex("00", params.data.length);
         params.coefficientA = decodeHex("07", params.data.length);
         params.order = decodeHex(STR_2015, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_2057, params.data.length);
         params.generator = decodeHex(STR_2097, params.data.length);
         break;
      case 8:
         params.setState(24832);
         params.setFormat(24577);
         TextUtil.emit(false, STR_229, 0, params);
         params.modulus = decodeHex(STR_2137, params.data.length);
         params.coefficientA = decodeHex(STR_2177, params.data.length);
         params.order = decodeHex(STR_2217, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_2259, params.data.length);
         params.generator = decodeHex(STR_2299, params.data.length);
         params.cofactor = decodeHex(STR_2339, 0);
         break;
      case 9:
         params.setState(24832);
         params.setFormat(24577);
         TextUtil.emit(false, STR_189, 0, params);
         params.modulus = decodeHex(STR_2379, params.data.length);
         params.coefficientA = decodeHex(STR_2419, params.data.length);
         params.order = decodeHex(STR_2459, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_2501, params.data.length);
         params.generator = decodeHex(STR_2541, params.data.length);
         params.cofactor = decodeHex(STR_2581, 0);
         break;
      case 10:
         params.setState(24832);
         params.setFormat(24577);
         params.setData(decodeHex(STR_269, 0));
         params.modulus = decodeHex("00", params.data.length);
         params.coefficientA = decodeHex("03", params.data.length);
         params.order = decodeHex(STR_2621, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_2669, params.data.length);
         params.generator = decodeHex(STR_2717, params.data.length);
         break;
      case 11:
         // setState(24833) sets format 24577 itself, so this case needs no setFormat call.
         params.setState(24833);
         params.modulus = decodeHex(STR_2765, params.data.length);
         params.coefficientA = decodeHex(STR_2813, params.data.length);
         params.order = decodeHex(STR_2861, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_2909, params.data.length);
         params.generator = decodeHex(STR_2957, params.data.length);
         params.cofactor = decodeHex(STR_3005, 0);
         break;
      case 12:
         params.setState(24832);
         params.setFormat(24577);
         params.setData(decodeHex(STR_365, 0));
         params.modulus = decodeHex("00", params.data.length);
         params.coefficientA = decodeHex("05", params.data.length);
         params.order = decodeHex(STR_3045, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_3103, params.data.length);
         params.generator = decodeHex(STR_3159, params.data.length);
         break;
      case 13:
         params.setState(24834);
         params.modulus = decodeHex(STR_3215, params.data.length);
         params.coefficientA = decodeHex(STR_3271, params.data.length);
         params.order = decodeHex(STR_3327, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_3383, params.data.length);
         params.generator = decodeHex(STR_3439, params.data.length);
         params.cofactor = decodeHex(STR_3495, 0);
         break;
      case 14:
         params.setState(24832);
         params.setFormat(24577);
         params.setData(decodeHex(STR_477, 0));
         params.modulus = decodeHex("00", params.data.length);
         params.coefficientA = decodeHex("07", params.data.length);
         params.order = decodeHex(STR_3535, 0);
         params.version = 1;
         params.coefficientB = decodeHex(STR_3599, params.data.length);
         params.generator = decodeHex(STR_3663, params.data.length);
         break;
      case 15:
         // Format must be 24578 before the setters below, because each of setM, setK1, setK2 and
         // setK3 rebuilds data only in that format. Each call rebuilds data again, so the final
         // data reflects all four values.
         params.setFormat(24578);
         params.setState(24832);
         // With m = 113, getLength returns (113 + 7) >>> 3 = 15 bytes. That 15 is the coordinate
         // size encodeBlock and decodeBlock work with for this set.
         params.setM(113);
         params.setK1(9);
         // setK2(0) and setK3(0) pass the non-negative check, so each still triggers computeData
         // even though the stored value does not change.
         params.setK2(0);
         params.setK3(0);
         params.modulus = decodeHex(STR_5307, params.data.length);
         params.coefficientA = decodeHex(STR_5337, params.data.length);
         params.order = decodeHex(STR_5367, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_5397, params.data.length);
         params.generator = decodeHex(STR_5427, params.data.length);
         params.cofactor = decodeHex(STR_5457, 0);
         break;
      case 16:
         params.setFormat(24578);
         params.setState(24832);
         params.setM(113);
         params.setK1(9);
         params.setK2(0);
         params.setK3(0);
         params.modulus = decodeHex(STR_5497, params.data.length);
         params.coefficientA = decodeHex(STR_5527, params.data.length);
         params.order = decodeHex(STR_5557, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_5587, params.data.length);
         params.generator = decodeHex(STR_5617, params.data.length);
         params.cofactor = decodeHex(STR_5647, 0);
         break;
      case 17:
         params.setFormat(24578);
         params.setState(24832);
         // m = 131 gives (131 + 7) >>> 3 = 17 bytes per coordinate, and this case uses three k
         // values where ids 15 and 16 use one.
         params.setM(131);
         params.setK1(2);
         params.setK2(3);
         params.setK3(8);
         params.modulus = decodeHex(STR_5687, params.data.length);
         params.coefficientA = decodeHex(STR_5721, params.data.length);
         params.order = decodeHex(STR_5755, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_5789, params.data.length);
         params.generator = decodeHex(STR_5823, params.data.length);
         params.cofactor = decodeHex(STR_5857, 0);
         break;
      case 18:
         params.setFormat(24578);
         params.setState(24832);
         params.setM(131);
         params.setK1(2);
         params.setK2(3);
         params.setK3(8);
         params.modulus = decodeHex(STR_5897, params.data.length);
         params.coefficientA = decodeHex(STR_5931, params.data.length);
         params.order = decodeHex(STR_5965, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_5999, params.data.length);
         params.generator = decodeHex(STR_6033, params.data.length);
         params.cofactor = decodeHex(STR_6067, 0);
         break;
      case 19:
         // setState(24838) sets format 24578 before its emit call, so that call runs with the
         // polynomial format already in place.
         params.setState(24838);
         params.modulus = decodeHex("01", params.data.length);
         params.coefficientA = decodeHex("01", params.data.length);
         params.order = decodeHex(STR_6107, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_6149, params.data.length);
         params.generator = decodeHex(STR_6191, params.data.length);
         // No cofactor is decoded for id 19, so the field stays null.
         break;
      case 20:
         params.setState(24838);
         params.modulus = decodeHex(STR_6233, params.data.length);
         params.coefficientA = decodeHex(STR_6275, params.data.length);
         params.order = decodeHex(STR_6317, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_6359, params.data.length);
         params.generator = decodeHex(STR_6401, params.data.length);
         params.cofactor = decodeHex(STR_6443, 0);
         break;
      case 21:
         params.setState(24838);
         params.modulus = decodeHex("01", params.data.length);
         params.coefficientA = decodeHex(STR_6483, params.data.length);
         params.order = decodeHex(STR_6525, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_6567, params.data.length);
         params.generator = decodeHex(STR_6609, params.data.length);
         params.cofactor = decodeHex(STR_6649, 0);
         break;
      case 22:
         params.setFormat(24578);
         params.setState(24832);
         // m = 193 gives (193 + 7) >>> 3 = 25 bytes per coordinate.
         params.setM(193);
         params.setK1(15);
         params.setK2(0);
         params.setK3(0);
         params.modulus = decodeHex(STR_6689, params.data.length);
         params.coefficientA = decodeHex(STR_6739, params.data.length);
         params.order = decodeHex(STR_6789, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_6839, params.data.length);
         params.generator = decodeHex(STR_6889, params.data.length);
         params.cofactor = decodeHex(STR_6939, 0);
         break;
      case 23:
         params.setFormat(24578);
         params.setState(24832);
         params.setM(193);
         params.setK1(15);
         params.setK2(0);
         params.setK3(0);
         params.modulus = decodeHex(STR_6979, params.data.length);
         params.coefficientA = decodeHex(STR_7029, params.data.length);
         params.order = decodeHex(STR_7079, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_7129, params.data.length);
         params.generator = decodeHex(STR_7179, params.data.length);
         params.cofactor = decodeHex(STR_7229, 0);
         break;
      case 24:
         params.setState(24839);
         params.modulus = decodeHex("00", params.data.length);
         params.coefficientA = decodeHex("01", params.data.length);
         params.order = decodeHex(STR_7269, 0);
         params.version = 4;
         params.coefficientB = decodeHex(STR_7327, params.data.length);
         params.generator = decodeHex(STR_7387, params.data.length);
         break;
      case 25:
         params.setState(24839);
         params.modulus = decodeHex("01", params.data.length);
         params.coefficientA = decodeHex(STR_7447, params.data.length);
         params.order = decodeHex(STR_7505, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_7565, params.data.length);
         params.generator = decodeHex(STR_7623, params.data.length);
         params.cofactor = decodeHex(STR_7683, 0);
         break;
      case 26:
         params.setFormat(24578);
         params.setState(24832);
         // m = 239 gives (239 + 7) >>> 3 = 30 bytes per coordinate.
         params.setM(239);
         params.setK1(158);
         params.setK2(0);
         params.setK3(0);
         params.modulus = decodeHex("00", params.data.length);
         params.coefficientA = decodeHex("01", params.data.length);
         params.order = decodeHex(STR_7723, 0);
         params.version = 4;
         params.coefficientB = decodeHex(STR_7783, params.data.length);
         params.generator = decodeHex(STR_7843, params.data.length);
         break;
      case 27:
         params.setState(24840);
         params.modulus = decodeHex("00", params.data.length);
         params.coefficientA = decodeHex("01", params.data.length);
         params.order = decodeHex(STR_7903, 0);
         params.version = 4;
         params.coefficientB = decodeHex(STR_7975, params.data.length);
         params.generator = decodeHex(STR_8047, params.data.length);
         break;
      case 28:
         params.setState(24840);
         params.modulus = decodeHex("01", params.data.length);
         params.coefficientA = decodeHex(STR_8119, params.data.length);
         params.order = decodeHex(STR_8191, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_8263, params.data.length);
         params.generator = decodeHex(STR_8335, params.data.length);
         params.cofactor = decodeHex(STR_8407, 0);
         break;
      case 29:
         params.setState(24841);
         params.modulus = decodeHex("00", params.data.length);
         params.coefficientA = decodeHex("01", params.data.length);
         params.order = decodeHex(STR_8447, 0);
         params.version = 4;
         params.coefficientB = decodeHex(STR_8551, params.data.length);
         params.generator = decodeHex(STR_8655, params.data.length);
         break;
      case 30:
         params.setState(24841);
         params.modulus = decodeHex("01", params.data.length);
         params.coefficientA = decodeHex(STR_8759, params.data.length);
         params.order = decodeHex(STR_8863, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_8967, params.data.length);
         params.generator = decodeHex(STR_9071, params.data.length);
         params.cofactor = decodeHex(STR_9175, 0);
         break;
      case 31:
         params.setState(24842);
         params.modulus = decodeHex("00", params.data.length);
         params.coefficientA = decodeHex("01", params.data.length);
         params.order = decodeHex(STR_9215, 0);
         params.version = 4;
         params.coefficientB = decodeHex(STR_9359, params.data.length);
         params.generator = decodeHex(STR_9503, params.data.length);
         break;
      case 32:
         params.setState(24842);
         params.modulus = decodeHex("01", params.data.length);
         params.coefficientA = decodeHex(STR_9647, params.data.length);
         params.order = decodeHex(STR_9791, 0);
         params.version = 2;
         params.coefficientB = decodeHex(STR_9935, params.data.length);
         params.generator = decodeHex(STR_10079, params.data.length);
         params.cofactor = decodeHex(STR_10223, 0);
         break;
      default:
         // A second switch takes ids 58 to 79. Ids 33 to 57, negative ids and ids above 79 reach
         // its default and throw.
         switch(id) {
         case 58:
            params.setFormat(24577);
            params.setState(24832);
            params.setData(decodeHex(STR_10327, 0));
            // The one-byte value 0x07 is padded on the left to data.length, which comes from the
            // setData call just above.
            params.modulus = decodeHex("07", params.data.length);
            params.coefficientA = decodeHex(STR_10263, params.data.length);
            params.order = decodeHex(STR_10391, 0);
            params.version = 2;
            params.coefficientB = decodeHex(STR_10455, params.data.length);
            params.generator = decodeHex(STR_10519, params.data.length);
            break;
         case 59:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_10647, 0, params);
            params.modulus = decodeHex(STR_10583, params.data.length);
            // "A6" parses to 0xA6, stored as the signed byte -90 and padded on the left to
            // data.length.
            params.coefficientA = decodeHex("A6", params.data.length);
            params.order = decodeHex(STR_10711, 0);
            params.version = 2;
            params.coefficientB = decodeHex(STR_10775, params.data.length);
            params.generator = decodeHex(STR_10839, params.data.length);
            break;
         case 60:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_11031, 0, params);
            params.modulus = decodeHex(STR_10903, params.data.length);
            params.coefficientA = decodeHex(STR_10967, params.data.length);
            params.order = decodeHex(STR_11095, 0);
            params.version = 2;
            params.coefficientB = decodeHex(STR_11159, params.data.length);
            params.generator = decodeHex(STR_11223, params.data.length);
            break;
         case 61:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_11355, 0, params);
            params.modulus = decodeHex(STR_11287, params.data.length);
            params.coefficientA = decodeHex(STR_11351, params.data.length);
            params.order = decodeHex(STR_11419, 0);
            params.version = 2;
            params.coefficientB = decodeHex(STR_11483, params.data.length);
            params.generator = decodeHex(STR_11547, params.data.length);
            break;
         case 62:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_11675, 0, params);
            params.modulus = decodeHex(STR_11611, params.data.length);
            params.coefficientA = decodeHex("A6", params.data.length);
            params.order = decodeHex(STR_11739, 0);
            params.version = 2;
            params.coefficientB = decodeHex(STR_11803, params.data.length);
            params.generator = decodeHex(STR_11867, params.data.length);
            break;
         case 63:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_11999, 0, params);
            params.modulus = decodeHex(STR_11931, params.data.length);
            params.coefficientA = decodeHex(STR_11995, params.data.length);
            params.order = decodeHex(STR_12063, 0);
            params.version = 2;
            params.coefficientB = decodeHex(STR_12127, params.data.length);
            params.generator = decodeHex(STR_12191, params.data.length);
            break;
         case 64:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_12335, 0, params);
            params.modulus = decodeHex(STR_12255, params.data.length);
            params.coefficientA = decodeHex(STR_12295, params.data.length);
            params.order = decodeHex(STR_12375, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_12415, params.data.length);
            params.generator = decodeHex(STR_12455, params.data.length);
            break;
         case 65:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_12575, 0, params);
            params.modulus = decodeHex(STR_12495, params.data.length);
            params.coefficientA = decodeHex(STR_12535, params.data.length);
            params.order = decodeHex(STR_12615, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_12655, params.data.length);
            params.generator = decodeHex(STR_12695, params.data.length);
            break;
         case 66:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_12831, 0, params);
            params.modulus = decodeHex(STR_12735, params.data.length);
            params.coefficientA = decodeHex(STR_12783, params.data.length);
            params.order = decodeHex(STR_12879, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_12927, params.data.length);
            params.generator = decodeHex(STR_12975, params.data.length);
            break;
         case 67:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_13119, 0, params);
            params.modulus = decodeHex(STR_13023, params.data.length);
            params.coefficientA = decodeHex(STR_13071, params.data.length);
            params.order = decodeHex(STR_13167, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_13215, params.data.length);
            params.generator = decodeHex(STR_13263, params.data.length);
            break;
         case 68:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_13423, 0, params);
            params.modulus = decodeHex(STR_13311, params.data.length);
            params.coefficientA = decodeHex(STR_13367, params.data.length);
            params.order = decodeHex(STR_13479, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_13535, params.data.length);
            params.generator = decodeHex(STR_13591, params.data.length);
            break;
         case 69:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_13759, 0, params);
            params.modulus = decodeHex(STR_13647, params.data.length);
            params.coefficientA = decodeHex(STR_13703, params.data.length);
            params.order = decodeHex(STR_13815, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_13871, params.data.length);
            params.generator = decodeHex(STR_13927, params.data.length);
            break;
         case 70:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_14111, 0, params);
            params.modulus = decodeHex(STR_13983, params.data.length);
            params.coefficientA = decodeHex(STR_14047, params.data.length);
            params.order = decodeHex(STR_14175, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_14239, params.data.length);
            params.generator = decodeHex(STR_14303, params.data.length);
            break;
         case 71:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_14495, 0, params);
            params.modulus = decodeHex(STR_14367, params.data.length);
            params.coefficientA = decodeHex(STR_14431, params.data.length);
            params.order = decodeHex(STR_14559, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_14623, params.data.length);
            params.generator = decodeHex(STR_14687, params.data.length);
            break;
         case 72:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_14911, 0, params);
            params.modulus = decodeHex(STR_14751, params.data.length);
            params.coefficientA = decodeHex(STR_14831, params.data.length);
            params.order = decodeHex(STR_14991, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_15071, params.data.length);
            params.generator = decodeHex(STR_15151, params.data.length);
            break;
         case 73:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_15391, 0, params);
            params.modulus = decodeHex(STR_15231, params.data.length);
            params.coefficientA = decodeHex(STR_15311, params.data.length);
            params.order = decodeHex(STR_15471, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_15551, params.data.length);
            params.generator = decodeHex(STR_15631, params.data.length);
            break;
         case 74:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_15903, 0, params);
            params.modulus = decodeHex(STR_15711, params.data.length);
            params.coefficientA = decodeHex(STR_15807, params.data.length);
            params.order = decodeHex(STR_15999, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_16095, params.data.length);
            params.generator = decodeHex(STR_16191, params.data.length);
            break;
         case 75:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_16479, 0, params);
            params.modulus = decodeHex(STR_16287, params.data.length);
            params.coefficientA = decodeHex(STR_16383, params.data.length);
            params.order = decodeHex(STR_16575, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_16671, params.data.length);
            params.generator = decodeHex(STR_16767, params.data.length);
            break;
         case 76:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_17119, 0, params);
            params.modulus = decodeHex(STR_16863, params.data.length);
            params.coefficientA = decodeHex(STR_16991, params.data.length);
            params.order = decodeHex(STR_17247, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_17375, params.data.length);
            params.generator = decodeHex(STR_17503, params.data.length);
            break;
         case 77:
            params.setFormat(24577);
            params.setState(24832);
            TextUtil.emit(false, STR_17887, 0, params);
            params.modulus = decodeHex(STR_17631, params.data.length);
            params.coefficientA = decodeHex(STR_17759, params.data.length);
            params.order = decodeHex(STR_18015, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_18143, params.data.length);
            params.generator = decodeHex(STR_18271, params.data.length);
            break;
         case 78:
            params.setState(24832);
            params.setFormat(24577);
            TextUtil.emit(false, STR_129, 0, params);
            params.modulus = decodeHex(STR_1255, params.data.length);
            params.coefficientA = decodeHex(STR_1283, params.data.length);
            params.order = decodeHex(STR_1311, 0);
            params.version = 1;
            params.coefficientB = decodeHex(STR_1339, params.data.length);
            params.generator = decodeHex(STR_1367, params.data.length);
            params.cofactor = decodeHex(STR_1395, 0);
            break;
         case 79:
            params.setState(24832);
            params.setFormat(24577);
            TextUtil.emit(false, STR_129, 0, params);
            params.modulus = decodeHex(STR_1435, params.data.length);
            params.coefficientA = decodeHex(STR_1463, params.data.length);
            params.order = decodeHex(STR_1491, 0);
            params.version = 4;
            params.coefficientB = decodeHex(STR_1519, params.data.length);
            params.generator = decodeHex(STR_1547, params.data.length);
            params.cofactor = decodeHex(STR_1575, 0);
            break;
         default:
            // No object is returned for an unknown id, and the partly filled ParamSet is
            // discarded.
            throw new TlsException(IntFormatter2.decodeString(116, 13, 86));
         }
         break;
      }

      // Assigning index here means a later findIndex call returns id straight away, without
      // scanning the registry.
      params.index = id;
      return params;
   }

   /**
    * Negative values are ignored without any error, and the previous k2 is kept. Once stored, data
    * is rebuilt only when format is 24578; in any other format the value waits until something
    * rebuilds data.
    */
   public void setK2(int value) throws TlsException {
      if(value < 0) {
         return;
      }
      this.k2 = value;
      if(this.format == 24578) {
         this.computeData();
      }
   }

   /**
    * Follows the same rules as setK2: a negative value is skipped, and data is recomputed only
    * under format 24578.
    */
   public void setK3(int value) throws TlsException {
      if(value < 0) {
         return;
      }
      this.k3 = value;
      if(this.format == 24578) {
         this.computeData();
      }
   }

   /**
    * Unlike the k setters, any m is accepted, negative included. getLength uses m directly, so a
    * negative m gives a meaningless size from (m + 7) >>> 3.
    */
   public void setM(int value) throws TlsException {
      this.m = value;
      if(this.format == 24578) {
         this.computeData();
      }
   }

   // Looks up a registered parameter set with equal values and adopts its settings; 80 when none matches.
   public int findIndex() {
      // Only an unidentified set (index -1) is searched. Once index holds anything else, including
      // 80 from a failed search, later calls return it unchanged.
      if(this.index == -1) {
         IteratorCursor cursor = ChallengeUtil.keyIteratorOf(registry);

         while(cursor.moveNext()) {
            // The key is unboxed to int, and registry.get autoboxes it back to an equal Integer,
            // so the lookup finds the same entry.
            int key = (Integer) cursor.current;
            ParamSet candidate = (ParamSet) registry.get(key);
            // The six arrays are compared through bytesEqual, so a padded value matches an
            // unpadded one and two nulls match each other. cofactor, version, m, k1–k3, state and
            // format are not compared. When more than one entry matches, the first one in the
            // table's iteration order wins.
            if(bytesEqual(candidate.data, this.data) && bytesEqual(candidate.modulus, this.modulus) && bytesEqual(candidate.coefficientA, this.coefficientA) && bytesEqual(candidate.coefficientB, this.coefficientB) && bytesEqual(candidate.generator, this.generator) && bytesEqual(candidate.order, this.order)) {
               // When a candidate field is null, this object keeps its own value for that field;
               // it is not cleared. Each non-null array is cloned, so later changes here do not
               // reach the registered set.
               if(candidate.data != null) {
                  this.data = (byte[]) candidate.data.clone();
               }

               if(candidate.modulus != null) {
                  this.modulus = (byte[]) candidate.modulus.clone();
               }

               if(candidate.coefficientA != null) {
                  this.coefficientA = (byte[]) candidate.coefficientA.clone();
               }

               if(candidate.coefficientB != null) {
                  this.coefficientB = (byte[]) candidate.coefficientB.clone();
               }

               if(candidate.generator != null) {
                  this.generator = (byte[]) candidate.generator.clone();
               }

               if(candidate.order != null) {
                  this.order = (byte[]) candidate.order.clone();
               }

               if(candidate.cofactor != null) {
                  this.cofactor = (byte[]) candidate.cofactor.clone();
               }

               // Copying format, state, m and k1–k3 makes getLength, encodeBlock and decodeBlock
               // treat this object the same way as the registered set it matched.
               this.version = candidate.version;
               this.m = candidate.m;
               this.k1 = candidate.k1;
               this.k2 = candidate.k2;
               this.k3 = candidate.k3;
               this.state = candidate.state;
               this.format = candidate.format;
               this.index = candidate.index;
               // The registry key is what gets stored and returned, which is the id getParams was
               // called with when the registry was filled.
               this.index = key;
               return key;
            }
         }

         // 80 lies outside every id getParams accepts (0–32 and 58–79), so it cannot be taken for
         // a built-in set. Because index is no longer -1, the search is not repeated.
         this.index = 80;
      }

      return this.index;
   }

   /**
    * Performs no validation and no recomputation. Switching to 24578 after m and k1–k3 are already
    * set leaves data as it was until one of those setters runs again.
    */
   public void setFormat(int format) {
      this.format = format;
   }

   /**
    * A negative k1 is dropped without notice. Otherwise, under format 24578, computeData rebuilds
    * data from all four current values.
    */
   public void setK1(int value) throws TlsException {
      if(value < 0) {
         return;
      }
      this.k1 = value;
      if(this.format == 24578) {
         this.computeData();
      }
   }

   /**
    * Format 24577 needs data to be non-null and returns its byte count. Every other format, the
    * default 24576 included, rounds m up to whole bytes: m = 113 gives 120 >>> 3 = 15, and m = 0
    * gives 0.
    */
   public int getLength() {
      return this.format == 24577 ? this.data.length : this.m + 7 >>> 3;
   }

   /**
    * Counts significant bits, ignoring leading zero bytes. A null or empty array gives 0. The skip
    * loop stops at the last byte, so an all-zero array also gives 0.
    */
   public static int bitLength(byte[] bytes) {
      int bits = 0;
      if(bytes != null && bytes.length != 0) {
         int length = bytes.length;
         // Stops at the first non-zero byte or at the last index. For example, {0x00, 0x01, 0x00}
         // stops at index 1.
         for(; bits < length - 1 && bytes[bits] == 0; ++bits) {
         }

         int top = bytes[bits] & 255;
         // The bytes after the top one each add 8 bits: for {0x00, 0x01, 0x00} that is (3 - 1 - 1)
         // << 3 = 8. The loop below then adds 1 for top = 1, giving 9 bits, the width of 256.
         bits = length - bits - 1 << 3;
         for(; top > 0; top >>= 1) {
            ++bits;
         }
      }
      return bits;
   }

   // Rebuilds the field polynomial bytes from m, k1, k2 and k3.
   public final void computeData() throws TlsException {
      // The output length is the polynomial's bit length rounded up to whole bytes. A 114-bit
      // polynomial, for example, gives (114 + 7) / 8 = 15 bytes. The previous data array is
      // replaced.
      FieldElement polynomial = new FieldElement();
      FieldOps.buildPolynomial(polynomial, this.m, this.k1, this.k2, this.k3);
      this.data = FieldOps.toBytes(polynomial, (FieldElement.getBitLength(polynomial) + 7) / 8);
   }

   /**
    * An array with no leading zero is returned as the same instance; otherwise the result is a
    * new, shorter array. An all-zero array becomes a zero-length array, and a null argument throws
    * NullPointerException.
    */
   public static byte[] stripLeadingZeros(byte[] bytes) {
      int start;
      for(start = 0; start < bytes.length && bytes[start] == 0; ++start) {
      }

      if(start == 0) {
         return bytes;
      }

      int length = bytes.length - start;
      byte[] result = new byte[length];
      System.arraycopy(bytes, start, result, 0, length);
      return result;
   }

   /**
    * Each argument passes through Base64Utils.copyBytes. format and state stay at their defaults
    * unless findIndex matches a registered set. index is still -1 when findIndex runs, so the
    * registry is always searched and the result is a registry key or 80.
    */
   public ParamSet(byte[] data, byte[] modulus, byte[] coefficientA, byte[] coefficientB, byte[] generator, byte[] order, byte[] cofactor) {
      this.data = Base64Utils.copyBytes(data);
      this.modulus = Base64Utils.copyBytes(modulus);
      this.coefficientA = Base64Utils.copyBytes(coefficientA);
      this.coefficientB = Base64Utils.copyBytes(coefficientB);
      this.generator = Base64Utils.copyBytes(generator);
      this.order = Base64Utils.copyBytes(order);
      this.cofactor = Base64Utils.copyBytes(cofactor);
      this.index = this.findIndex();
   }

   /**
    * Only 24832 to 24842 are accepted. 24832 records the state and nothing more. 24833–24837 force
    * format 24577, and 24838–24842 force format 24578, each before calling TextUtil.emit with this
    * object. An unknown value throws before anything is changed.
    */
   public void setState(int state) throws TlsException {
      switch(state) {
      case 24832:
         break;
      case 24833:
         this.format = 24577;
         // format is assigned before emit receives this object, so emit sees the new format. For
         // ids 0 to 2 and 11 and 13, getParams reads data.length right after this method returns.
         TextUtil.emit(false, STR_317, 0, this);
         break;
      case 24834:
         this.format = 24577;
         TextUtil.emit(false, STR_421, 0, this);
         break;
      case 24835:
         this.format = 24577;
         TextUtil.emit(false, STR_541, 0, this);
         break;
      case 24836:
         this.format = 24577;
         TextUtil.emit(false, STR_605, 0, this);
         break;
      case 24837:
         this.format = 24577;
         TextUtil.emit(false, STR_701, 0, this);
         break;
      case 24838:
         this.format = 24578;
         TextUtil.emit(false, STR_833, 0, this);
         break;
      case 24839:
         this.format = 24578;
         TextUtil.emit(false, STR_875, 0, this);
         break;
      case 24840:
         this.format = 24578;
         TextUtil.emit(false, STR_935, 0, this);
         break;
      case 24841:
         this.format = 24578;
         TextUtil.emit(false, STR_1007, 0, this);
         break;
      case 24842:
         this.format = 24578;
         TextUtil.emit(false, STR_1111, 0, this);
         break;
      default:
         throw new TlsException(IntFormatter2.decodeString(36, 13, 85));
      }

      // Recorded last, so a rejected value leaves the previous state in place. encodeBlock and
      // decodeBlock later hand this value to FieldOps.
      this.state = state;
   }

   public void setData(byte[] bytes) throws TlsException {
      // A zero-length result clears m and k1–k3 whatever the format is. For example, setData(new
      // byte[0]) leaves m = 0, so a later getLength under format 24578 returns 0.
      if((this.data = Base64Utils.copyBytes(bytes)).length == 0) {
         this.m = 0;
         this.k1 = 0;
         this.k2 = 0;
         this.k3 = 0;
         return;
      }
      // Only the polynomial format derives m and k1–k3 from the bytes. Under 24577 the bytes are
      // stored and the four ints keep their old values.
      if(this.format == 24578) {
         FieldElement polynomial = new FieldElement();
         FieldElement.fromBytes(this.data, polynomial);
         // Single-element arrays act as out-parameters for FieldOps.extractParams. They are seeded
         // with the current values, and the results are copied back immediately after the call.
         int[] mOut = new int[]{this.m};
         int[] k1Out = new int[]{this.k1};
         int[] k2Out = new int[]{this.k2};
         int[] k3Out = new int[]{this.k3};
         FieldOps.extractParams(polynomial, mOut, k1Out, k2Out, k3Out);
         this.m = mOut[0];
         this.k1 = k1Out[0];
         this.k2 = k2Out[0];
         this.k3 = k3Out[0];
      }
   }

   // Encodes a point as prefix byte followed by x and, unless compressed only, y.
   public static byte[] encodeBlock(byte[] x, byte[] y, ParamSet params, boolean compressed, boolean hybrid) throws TlsException {
      // params is checked before anything else, because getLength and format are read from it
      // next.
      if(params == null) {
         throw new TlsException(IntFormatter2.decodeString(49, 25, 62));
      }
      int fieldLength = params.getLength();
      int xLength = x.length;
      int yLength = y.length;
      // Each coordinate must have 1 to fieldLength bytes. Shorter values are left-padded, and an
      // empty or oversized one throws.
      if(xLength <= 0 || yLength <= 0 || xLength > fieldLength || yLength > fieldLength) {
         throw new TlsException(IntFormatter2.decodeString(74, 13, 69));
      }
      int position = 1;
      int size;
      // Only a compressed, non-hybrid block leaves out y. With fieldLength 32 the block is 33
      // bytes; uncompressed and hybrid blocks are 65. hybrid has no effect when compressed is
      // false.
      if(compressed && !hybrid) {
         size = fieldLength + 1;
      } else {
         size = (fieldLength << 1) + 1;
      }

      int prefix;
      if(compressed) {
         int fieldFormat = params.format;
         if(fieldFormat == 24577) {
            // Under format 24577 the compression bit is the lowest bit of y's last byte, i.e. y's
            // parity: a y ending in 0x05 gives 1.
            prefix = y[yLength - 1] & 1;
         } else {
            // Compression supports only the two field descriptions; any other format, the default
            // 24576 included, throws here.
            if(fieldFormat != 24578) {
               throw new TlsException(IntFormatter2.decodeString(87, 29, 67));
            }
            FieldElement xElement = new FieldElement();
            FieldElement yElement = new FieldElement();
            FieldElement polynomial = new FieldElement();
            FieldElement.fromBytes(x, 0, x.length, xElement);
            FieldElement.fromBytes(y, 0, y.length, yElement);
            FieldElement.fromBytes(params.data, polynomial);
            // Under format 24578 the bit is computed by FieldOps.compressYBit from x, y, the field
            // polynomial in data and the recorded state.
            prefix = FieldOps.compressYBit(xElement, yElement, polynomial, params.state);
         }
      } else {
         prefix = 0;
      }

      // The final prefix is 4 for an uncompressed block, 2 or 3 for a compressed one and 6 or 7
      // for a hybrid one, the compression bit choosing between the pair.
      if(!compressed) {
         prefix = 4;
      } else if(!hybrid) {
         prefix += 2;
      } else {
         prefix += 6;
      }

      byte[] result = new byte[size];
      result[0] = (byte) prefix;
      // x is right-aligned so that its last byte lands at index fieldLength. For example, with
      // fieldLength 4 and a 2-byte x, bytes 1 and 2 are zero and x fills bytes 3 and 4.
      for(int i = 1; i < fieldLength - xLength; ++i) {
         result[i] = 0;
      }
      System.arraycopy(x, 0, result, fieldLength + 1 - xLength, xLength);
      if(!compressed || hybrid) {
         // position starts at 1, so the zeros fill indices fieldLength + 1 up to 2 * fieldLength -
         // yLength. y then ends at the last byte: with fieldLength 4 and a 3-byte y, index 5 is
         // zero and y fills 6 to 8.
         for(; position <= fieldLength - yLength; ++position) {
            result[fieldLength + position] = 0;
         }
         System.arraycopy(y, 0, result, size - yLength, yLength);
      }
      return result;
   }

   /**
    * A length of 0, or any length not larger than the hex byte count, gives exactly the hex's own
    * bytes and never truncates. A larger length left-pads with zeros.
    */
   public static byte[] decodeHex(String hex, int length) {
      if((hex.length() & 1) != 0) {
         // An odd digit count gets a leading zero, so "7" is read as "07". decodeHex("7", 3)
         // therefore returns {0, 0, 7}.
         hex = "0" + hex;
      }

      int byteCount = hex.length() >>> 1;
      int position = 0;
      byte[] result;
      int outIndex;
      if(length > byteCount) {
         result = new byte[length];
         for(outIndex = 0; outIndex < length - byteCount; ++outIndex) {
            result[outIndex] = 0;
         }
      } else {
         result = new byte[byteCount];
         outIndex = 0;
      }

      int next;
      for(; position < hex.length(); position = next) {
         next = position + 2;
         // Each pair of hex digits is parsed by Base64Utils.parseHexInt and narrowed to a byte, so
         // "A6" is stored as -90. outIndex starts after any padding.
         result[outIndex] = (byte) (int) Base64Utils.parseHexInt(Base64Utils.substringRange(hex, position, next));
         ++outIndex;
      }

      return result;
   }

   // Decodes a point; compressed forms recover y from x, uncompressed forms are copied into the preallocated outputs.
   public static boolean decodeBlock(byte[] encoded, int offset, int length, ParamSet params, byte[][] xOut, byte[][] yOut) throws TlsException {
      // offset is where the prefix byte sits, and length counts bytes from there. getLength
      // supplies the size that every accepted form must match.
      int fieldLength = params.getLength();
      if(length < 1) {
         return false;
      }
      byte prefix = encoded[offset];
      // A lone zero prefix is accepted whatever length follows, and both outputs get the shared
      // empty array.
      if(prefix == 0) {
         yOut[0] = xOut[0] = EMPTY_BYTES;
         return true;
      }
      // Prefixes 4, 6 and 7 take the two-coordinate path at the end. 2 and 3 take the x-only path.
      // Any other value, including bytes at 0x80 or above (negative as Java bytes), returns false.
      if(prefix != 4 && prefix != 6 && prefix != 7) {
         if(prefix == 2 || prefix == 3) {
            int xLength = length - 1;
            // A compressed block must be exactly one prefix byte plus fieldLength bytes of x;
            // anything else is rejected before any field arithmetic runs.
            if(xLength != fieldLength) {
               return false;
            }
            int fieldFormat = params.format;
            if(fieldFormat == 24577) {
               FieldElement field = new FieldElement();
               FieldElement xElement = new FieldElement();
               FieldElement yElement = new FieldElement();
               FieldElement modulusElement = new FieldElement();
               FieldElement coefficientAElement = new FieldElement();
               // data is converted first with no reference, and modulus, coefficientA and x are
               // then sized to its word count so all the elements share one width.
               convertInto(params.data, null, field);
               convertInto(params.modulus, field, modulusElement);
               convertInto(params.coefficientA, field, coefficientAElement);
               byte[] xBytes = new byte[xLength];
               System.arraycopy(encoded, offset + 1, xBytes, 0, fieldLength);
               convertInto(xBytes, field, xElement);
               // prefix - 2 turns 2 or 3 into the wanted parity bit 0 or 1. On success, y is
               // written out at fieldLength bytes and x is copied into a new array.
               if(FieldOps.recoverYPrime(prefix - 2, xElement, modulusElement, coefficientAElement, field, params.state, yElement)) {
                  yOut[0] = FieldOps.toBytes(yElement, fieldLength);
                  xOut[0] = new byte[fieldLength];
                  System.arraycopy(xBytes, 0, xOut[0], 0, fieldLength);
                  return true;
               }
               return false;
            }
            if(fieldFormat == 24578) {
               FieldElement field = new FieldElement();
               FieldElement xElement = new FieldElement();
               FieldElement yElement = new FieldElement();
               FieldElement modulusElement = new FieldElement();
               FieldElement coefficientAElement = new FieldElement();
               convertInto(params.data, null, field);
               convertInto(params.modulus, field, modulusElement);
               convertInto(params.coefficientA, field, coefficientAElement);
               byte[] xBytes = new byte[fieldLength];
               System.arraycopy(encoded, offset + 1, xBytes, 0, fieldLength);
               convertInto(xBytes, field, xElement);
               // Same steps as the 24577 branch, but y is recovered by FieldOps.recoverYBinary. A
               // failure here, or a format that is neither 24577 nor 24578, ends in the false
               // below.
               if(FieldOps.recoverYBinary(prefix - 2, xElement, modulusElement, coefficientAElement, field, params.state, yElement)) {
                  yOut[0] = FieldOps.toBytes(yElement, fieldLength);
                  xOut[0] = new byte[fieldLength];
                  System.arraycopy(xBytes, 0, xOut[0], 0, fieldLength);
                  return true;
               }
            }
         }
         return false;
      }
      // For prefixes 4, 6 and 7 the length must be odd and equal to 1 + 2 * fieldLength. With
      // fieldLength 32 that means 65 bytes.
      if((length & 1) != 1) {
         return false;
      }
      if(length - 1 >>> 1 != fieldLength) {
         return false;
      }
      // Unlike the compressed path, this path writes into the arrays the caller supplied. xOut[0]
      // and yOut[0] must already hold at least fieldLength bytes each, or the copy throws.
      System.arraycopy(encoded, offset + 1, xOut[0], 0, fieldLength);
      System.arraycopy(encoded, offset + fieldLength + 1, yOut[0], 0, fieldLength);
      return true;
   }

   // Reads bytes into target and, given a reference, widens target to the reference's word count.
   public static void convertInto(byte[] bytes, FieldElement reference, FieldElement target) throws TlsException {
      // Reads the bytes first. When reference is null the element keeps whatever word count
      // fromBytes gave it.
      FieldElement.fromBytes(bytes, 0, bytes.length, target);
      if(reference != null) {
         int word = target.length;

         // Zeroes every word from the current count up to the reference's count. For example, 3
         // words against a reference of 5 clears limbs[3] and limbs[4]. limbs must have room for
         // that many words.
         while(word < reference.length) {
            target.limbs[word] = 0;
            ++word;
         }

         // Assigned even when target already had more words than the reference, so afterwards its
         // count always equals the reference's.
         target.length = reference.length;
      }
   }

   // Compares two values, ignoring leading zero bytes.
   public static boolean bytesEqual(byte[] first, byte[] second) {
      // The same reference, including two nulls, counts as equal. Exactly one null never equals
      // anything.
      if(first == second) {
         return true;
      }
      if(first != null && second != null) {
         // Both sides are stripped before comparing, so {0, 0, 5} equals {5}, and an all-zero
         // array equals an empty one.
         return ByteArrayBuilder.arraysEqual(stripLeadingZeros(first), stripLeadingZeros(second));
      }
      return false;
   }
}
