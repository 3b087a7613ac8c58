// Shared part of the offline map stand-ins (Baidu MKOfflineMap, AMap OfflineMapManager): a small in-memory catalogue of provinces and their cities with map sizes in bytes; nothing is downloaded from it.
package mapstandin;

public final class OfflineCatalogue {

	public static final class City {
		public final int id;
		public final String name;
		public final int size;

		City(int id, String name, int size) {
			this.id = id;
			this.name = name;
			this.size = size;
		}
	}

	/** A province; a municipality is a province whose one city has its name. */
	public static final class Province {
		public final int id;
		public final String name;
		public final City[] cities;

		Province(int id, String name, City... cities) {
			this.id = id;
			this.name = name;
			this.cities = cities;
		}

		/** The bytes of all its cities. */
		public int size() {
			int size = 0;
			for (City c : cities) {
				size += c.size;
			}
			return size;
		}
	}

	public static final Province[] PROVINCES = {
			new Province(1, "北京市", new City(101, "北京市", 58720256)),
			new Province(2, "上海市", new City(201, "上海市", 47185920)),
			new Province(3, "广东省", new City(301, "广州市", 36700160), new City(302, "深圳市", 31457280),
					new City(303, "珠海市", 9437184)),
			new Province(4, "江苏省", new City(401, "南京市", 27262976), new City(402, "苏州市", 25165824)),
			new Province(5, "浙江省", new City(501, "杭州市", 28311552), new City(502, "宁波市", 18874368)) };

	private OfflineCatalogue() {
	}

	/** The city of that name, or null. */
	public static City city(String name) {
		for (Province p : PROVINCES) {
			for (City c : p.cities) {
				if (c.name.equals(name)) {
					return c;
				}
			}
		}
		return null;
	}
}
