/*
 * Keeps a process-wide cache of family and authorized friends, keyed by uid. The cache is read
 * lazily from the LightProvider string "family_friend_list" and written back as JSON after each
 * change. Readers go through loadCache and receive copies, so a caller's edits reach the cache
 * only through updateFriend or the set* helpers, which fetch a copy, change it and hand it back.
 * replaceAll merges a fresh server list into the cache and, when anything differs, saves it,
 * requests friend data, posts notifications and creates or deletes local family entries. Each save
 * sends a package-restricted broadcast, and markDirty forces the next read to reload from storage.
 */
package ralviza;

import com.google.gson.reflect.TypeToken;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import ralviza.FamilyUtil.AppInfo;
import ralviza.FamilyUtil.Friend;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.UploadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FamilyFriendManager {
	
	/**
	 * Guards creation of the singleton and each reload, write and save of cache; replaceAll holds
	 * it for its whole merge.
	 */
	private static final Object LOCK = new Object();
	private static volatile FamilyFriendManager instance;
	
	/**
	 * Keyed by uid and null until the first loadCache. replaceAll replaces it wholesale, and
	 * updateFriend changes it in place.
	 */
	private ConcurrentHashMap<String, FamilyFriend> cache;
	/**
	 * Set by markDirty; the next loadCache re-reads storage and clears it.
	 */
	private volatile boolean dirty;
	
	private FamilyFriendManager() {
	}
	
	/**
	 * Double-checked locking; the volatile instance field makes a fully built object visible to
	 * other threads.
	 */
	public static FamilyFriendManager getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new FamilyFriendManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Reloads from storage when nothing is loaded or dirty is set, checking again under LOCK so
	 * that only one thread parses. If the stored string is missing or empty, an empty modifiable
	 * map is returned directly. Otherwise callers get a read-only view whose values are still the
	 * live cached objects.
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	private Map<String, FamilyFriend> loadCache() {
		if (cache == null || dirty) {
			synchronized (LOCK) {
				if (cache == null || dirty) {
					String jsonString = LightProvider.getScspString("family_friend_list");
					cache = TextUtils.isEmpty(jsonString) ? null :
							(ConcurrentHashMap<String, FamilyFriend>) DataUtils.fromJsonType(jsonString
									, new TypeToken<ConcurrentHashMap<String, FamilyFriend>>() {
							}.getType());
					dirty = false;
				}
			}
		}
		
		if (cache == null) {
			cache = new ConcurrentHashMap<>();
			return cache;
		} else {
			return Collections.unmodifiableMap(cache);
		}
	}
	
	public ArrayList<FamilyFriend> getAll() {
		return filterFriends(0, false);
	}
	
	/**
	 * type is a grant mask tested with hasGrant, so 0 returns every friend and 3 returns only
	 * friends holding both bits. When enabled is set, a friend must also be visible for that type.
	 * Each result is a copy.
	 */
	public ArrayList<FamilyFriend> filterFriends(int type, boolean enabled) {
		Map<String, FamilyFriend> map = loadCache();
		if (map == null) {
			return new ArrayList<>();
		} else {
			ArrayList<FamilyFriend> list = new ArrayList<>();
			for (FamilyFriend f : map.values()) {
				if (type == 0) {
					list.add(f.copy());
				} else if (f.hasGrant(type)) {
					if (enabled) {
						if (f.isVisible(type)) {
							list.add(f.copy());
						}
					} else {
						list.add(f.copy());
					}
				}
			}
			return list;
		}
	}
	
	@Nullable
	public FamilyFriend getFriend(String uid) {
		Map<String, FamilyFriend> map = loadCache();
		if (map == null) return null;
		
		FamilyFriend f = map.get(uid);
		return f == null ? null : f.copy();
	}
	
	/**
	 * Unlike getFriend, returns the cached instance itself, so changes to it alter the cache
	 * without saving.
	 */
	@Nullable
	public FamilyFriend getCachedFriend(String uid) {
		loadCache();
		return cache == null ? null : cache.get(uid);
	}
	
	/**
	 * Matches name against the phone field, ignoring case, and returns a copy of the first hit in
	 * map iteration order, or null.
	 */
	public FamilyFriend findByName(String name) {
		if (!TextUtils.isEmpty(name)) {
			loadCache();
			for (FamilyFriend f : cache.values()) {
				if (name.equalsIgnoreCase(f.getPhone())) {
					return f.copy();
				}
			}
		}
		return null;
	}
	
	/**
	 * Exact match against the email field; returns a copy of the first hit in iteration order, or
	 * null.
	 */
	public FamilyFriend findByIdentifier(String identifier) {
		if (!TextUtils.isEmpty(identifier)) {
			loadCache();
			for (FamilyFriend f : cache.values()) {
				if (identifier.equals(f.getEmail())) {
					return f.copy();
				}
			}
		}
		return null;
	}
	
	/**
	 * Change detection compares the JSON from toString, so a friend equal in every serialized
	 * field causes no save or broadcast. The passed object itself goes into the cache.
	 */
	public void updateFriend(FamilyFriend f) {
		loadCache();
		synchronized (LOCK) {
			FamilyFriend f0 = cache.get(f.uid);
			if (f0 == null || !f0.toString().equals(f.toString())) {
				cache.put(f.uid, f);
				save();
			}
		}
	}
	
	/**
	 * True when any friend has enabled bit 1 or 2 set, as reported by isNewFriend.
	 */
	public boolean hasAnyGrant() {
		Map<String, FamilyFriend> map = loadCache();
		if (map != null) {
			for (FamilyFriend friend : map.values()) {
				if (friend.isNewFriend()) return true;
			}
		}
		return false;
	}
	
	/**
	 * Serializes the whole map under LOCK, then broadcasts outside the lock.
	 */
	private void save() {
		synchronized (LOCK) {
			LightProvider.putScspString("family_friend_list", DataUtils.toJson(cache, new TypeToken<ConcurrentHashMap<String, FamilyFriend>>() {
			}.getType()));
		}
		broadcastAuthListChanged();
	}
	
	/**
	 * Only sets the flag; the reload happens in the next loadCache.
	 */
	public void markDirty() {
		dirty = true;
	}
	
	private void broadcastAuthListChanged() {
		Intent intent = new Intent("com.evdenor.light.action.BROADCAST_FAMILY_FRIEND_AUTH_LIST");
		intent.setPackage("com.evdenor.light");
		// Tells receivers whether the sender ran in the main process.
		intent.putExtra("extra.from", LightApplication.isMainProcess());
		LightApplication.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * 收到授权成功服务器回应，保存所有授权用户列表
	 */
	public synchronized void replaceAll(ArrayList<Friend> friendList) {
		// Holds both the instance monitor and LOCK, and loadCache re-enters LOCK. Side effects are
		// gathered into lists during the merge and run only after modified is decided.
		synchronized (LOCK) {
		Map<String, FamilyFriend> oldMap = loadCache();
		
		ConcurrentHashMap<String, FamilyFriend> map = new ConcurrentHashMap<>();
		// Duplicate uids in the server list fold into one entry because copyFrom ORs in each
		// record's type. For example, a type 1 and a type 2 record for the same uid yield one
		// friend holding both grants.
		if (friendList != null && friendList.size() > 0) {
			for (Friend f : friendList) {
				FamilyFriend ff = map.get(f.uid);
				if (ff == null) {
					ff = new FamilyFriend(f);
				} else {
					ff.copyFrom(f);
				}
				
				map.put(f.uid, ff);
			}
		}
		
		// A changed count alone marks the list modified, e.g. 3 stored and 4 received.
		boolean modified = map.size() != oldMap.size();
		
		// requestFriends lists uids whose data is fetched, requestRetry lists fetches run even
		// without changes, cacheUids gets type 2 notifications, notifyArray gets type 1
		// notifications, and deleteLocalFriends lists local family entries to delete.
		ArrayList<String> requestFriends = new ArrayList<>();
		ArrayList<String> requestRetry = new ArrayList<>();
		ArrayList<String> cacheUids = new ArrayList<>();
		ArrayList<String> notifyArray = new ArrayList<>();
		ArrayList<String> deleteLocalFriends = new ArrayList<>();
		
		for (String uid : map.keySet()) {
			FamilyFriend newFriend = map.get(uid);
			FamilyFriend oldFriend = oldMap.get(uid);
			if (oldFriend != null) {
				// updateFrom copies email, custom and nickName from the new entry into the old
				// object and reports any difference. mergeFrom then merges the old params into the
				// new entry's params.
				if (oldFriend.updateFrom(newFriend)) modified = true;
				if (newFriend.params != null && oldFriend.params != null && newFriend.params.mergeFrom(oldFriend.params)) {
					modified = true;
				}
				
				// Grant 1 transitions work as follows. A friend still primary and visible keeps
				// its local state, a newly visible one gets a local family entry, and one no
				// longer visible or no longer primary has its entry deleted.
				if (newFriend.isPrimary()) {
					if (oldFriend.isPrimary()) {
						if (newFriend.isVisible(1)) {
							if (oldFriend.isVisible(1)) {
								if (newFriend.appInfoList != null
										&& !newFriend.getSortedAppInfos().toString().equals(oldFriend.getSortedAppInfos().toString())) {
									modified = true;
								}
								// Carries local choices over so that a refresh does not reset the
								// enabled bit, the selected app or the last modified date.
								newFriend.setGrant(1, oldFriend.isFlagSet(1));
								newFriend.setSelectedAppId(oldFriend.selectAppId);
								newFriend.lastModifiedDate = oldFriend.lastModifiedDate;
								AppInfo newSelected = newFriend.getSelectedAppInfo();
								AppInfo oldSelected = oldFriend.getSelectedAppInfo();
								if (newSelected != null && oldSelected != null) {
									// A different updateTime on the selected app means new data,
									// so bit 1 is re-enabled and the data fetched. The same time
									// with no lastModifiedDate yet queues a retry that runs even
									// when nothing else changed.
									if (newSelected.updateTime != oldSelected.updateTime) {
										newFriend.setGrant(1, true);
										requestFriends.add(uid);
										modified = true;
									} else if (TextUtils.isEmpty(newFriend.getLastModifiedDate())) {
										requestRetry.add(uid);
									}
								}
							} else {
								// 本地没有的，新增
								modified = true;
								LightProvider.createFamily(uid);
								notifyArray.add(uid);
								newFriend.setGrant(1, true);
								requestFriends.add(uid);
							}
						} else if (oldFriend.isVisible(1)) {
							modified = true;
							deleteLocalFriends.add(uid);
						}
					} else {
						modified = true;
						// 旧朋友不是亲人，有选择就直接变成亲人
						if (newFriend.isVisible(1)) {
							newFriend.setGrant(1, true);
							requestFriends.add(newFriend.uid);
						}
					}
				} else if (oldFriend.isPrimary()) {
					// 新的不是亲人
					modified = true;
					if (oldFriend.isVisible(1)) {
						deleteLocalFriends.add(uid);
					}
				}
				
				if (!newFriend.isAuthType()) {
					// 新的没有权限组
					if (oldFriend.isAuthType()) {
						// 旧的有权限组
						modified = true;
					}
				} else {
					// 新的朋友有权限组
					if (oldFriend.isAuthType()) {
						// 原来就有权限组
						if (newFriend.isVisible(2) == oldFriend.isVisible(2)) {
							// Still not visible for grant 2: a new updateTime re-enables bit 2 and
							// notifies, unless the old enabled bit was already on. The same time
							// keeps the old bit.
							if (!newFriend.isVisible(2)) {
								if (newFriend.updateTime != oldFriend.updateTime) {
									if (!oldFriend.isFlagSet(2)) {
										cacheUids.add(uid);
									}
									newFriend.setGrant(2, true);
									modified = true;
								} else {
									newFriend.setGrant(2, oldFriend.isFlagSet(2));
								}
							} else {
								newFriend.setGrant(2, oldFriend.isFlagSet(2));
							}
						} else {
							// Visibility flipped: becoming not visible enables bit 2 and notifies,
							// while becoming visible only marks the list modified.
							if (!newFriend.isVisible(2)) {
								cacheUids.add(uid);
								newFriend.setGrant(2, true);
								modified = true;
							} else {
								modified = true;
							}
						}
					} else {
						// 原来没有
						if (!newFriend.isVisible(2)) {
							newFriend.setGrant(2, true);
							cacheUids.add(uid);
							modified = true;
						} else {
							modified = true;
						}
					}
				}
			} else {
				// First sighting of a uid. If it is visible for grant 1, a local entry is created
				// and data fetched; if it has grant 2 but is not visible, a notification is sent.
				// Either way it counts as modified.
				if (newFriend.isPrimary() && newFriend.isVisible(1)) {
					// 第一次请求的，直接接受请求
					LightProvider.createFamily(uid);
					newFriend.setGrant(1, true);
					requestFriends.add(uid);
					notifyArray.add(uid);
				}
				
				if (newFriend.isAuthType()) {
					if (!newFriend.isVisible(2)) {
						newFriend.setGrant(2, true);
						cacheUids.add(uid);
					}
				}
				
				modified = true;
			}
			
			// 没有备注名时，若无昵称且有号码，则用联系人名字
			if (newFriend.params != null && TextUtils.isEmpty(newFriend.params.nickName)) {
				modified = true;
				if (TextUtils.isEmpty(newFriend.nickName)
						&& !TextUtils.isEmpty(newFriend.cellPhone)) {
					String name = FamilyUtil.findContactName(newFriend.getLocalNumber(),
							newFriend.getCountryCodeOf());
					
					newFriend.params.nickName = name;
				}
			}
		}
		
		// Uids missing from the new list are dropped, and those that were visible for grant 1 lose
		// their local family entry.
		for (String uid : oldMap.keySet()) {
			if (!map.containsKey(uid)) {
				// 收到旧朋友，没有了
				if (oldMap.get(uid).isVisible(1)) {
					deleteLocalFriends.add(uid);
				}
				modified = true;
			}
		}
		
		// The cache swap and save happen before the follow-up requests, notifications and
		// deletions.
		if (modified) {
			cache = map;
			save();
			
			for (String uid : requestFriends) {
				UploadService.requestFriendData(uid);
			}
			
			for (String uid : cacheUids) {
				NotificationHelper.notifyFamilyRequest(LightApplication.getInstance()
						, uid, 2);
			}
			
			for (String uid : notifyArray) {
				NotificationHelper.notifyFamilyRequest(LightApplication.getInstance()
						, uid, 1);
			}
			
			for (String uid : deleteLocalFriends) {
				LightProvider.deleteFamily(uid);
			}
		}
		
		// Retries run even when nothing was modified.
		for (String uid : requestRetry) {
			UploadService.requestFriendData(uid);
		}
		}
	}
	
	/**
	 * Works on a copy from getFriend and writes it back only when the enabled bit would change. If
	 * the type is outside the friend's grants, setGrant does nothing and updateFriend then sees no
	 * difference.
	 */
	public void setFriendGrant(String uid, int flag, boolean on) {
		FamilyFriend f = FamilyFriendManager.getInstance().getFriend(uid);
		if (f != null) {
			if (f.isFlagSet(flag) != on) {
				f.setGrant(flag, on);
				updateFriend(f);
			}
		}
	}
	
	/**
	 * Empty names are ignored; the name goes into params.nickName, not into the server nickName.
	 */
	public void setFriendName(String uid, String name) {
		if (!TextUtils.isEmpty(name)) {
			FamilyFriend f = FamilyFriendManager.getInstance().getFriend(uid);
			if (f != null) {
				if (!name.equals(f.params.nickName)) {
					f.params.nickName = name;
					updateFriend(f);
				}
			}
		}
	}
	
	public void setSelectedAppId(String uid, String selectKey) {
		if (!TextUtils.isEmpty(selectKey)) {
			FamilyFriend f = FamilyFriendManager.getInstance().getFriend(uid);
			if (f != null) {
				if (!selectKey.equals(f.selectAppId)) {
					f.setSelectedAppId(selectKey);
					updateFriend(f);
				}
			}
		}
	}
	
	public void setLastModified(String uid, String updateTime) {
		if (!TextUtils.isEmpty(updateTime)) {
			FamilyFriend f = FamilyFriendManager.getInstance().getFriend(uid);
			if (f != null) {
				if (!updateTime.equals(f.lastModifiedDate)) {
					f.lastModifiedDate = updateTime;
					updateFriend(f);
				}
			}
		}
	}
	
	/**
	 * Extends Friend with local state. grants is the mask of types received, state holds the
	 * visible bits and enabledBits holds the enabled bits, each bit chosen by flagBit.
	 */
	public static final class FamilyFriend extends Friend implements Cloneable, Comparable {
		
		@Override
		protected Object clone() {
			return copy();
		}
		
		@Override
		public int compareTo(@NonNull Object obj) {
			return compareWith((FamilyFriend) obj);
		}
		
		/**
		 * Sentinel for the current user; getDisplayName compares against it with ==.
		 */
		public static final FamilyFriend SELF = new FamilyFriend();
		
		static {
			SELF.cellPhone = "me";
		}
		
		@SerializedName(value = "selectAppId")
		@Expose
		public String selectAppId;
		@SerializedName(value = "st")
		@Expose
		public int state;
		
		/**
		 * Serialized under short keys; the resulting JSON is what updateFriend compares.
		 */
		@SerializedName(value = "t")
		@Expose
		private int grants;
		@SerializedName(value = "flag")
		@Expose
		public int enabledBits;
		
		@SerializedName(value = "lastModifiedDate")
		@Expose
		private String lastModifiedDate;
		
		private FamilyFriend() {
		}
		
		public FamilyFriend(Friend friend) {
			copyFrom(friend);
		}
		
		public void setLastModifiedDate(String lastModifiedDate) {
			this.lastModifiedDate = lastModifiedDate;
		}
		
		public String getLastModifiedDate() {
			return lastModifiedDate;
		}
		
		public String getSelectedAppKey() {
			AppInfo info = getSelectedAppInfo();
			return info != null ? info.appId : null;
		}
		
		public void setSelectedAppId(String appId) {
			this.selectAppId = appId;
		}
		
		/**
		 * Only a primary friend visible for grant 1 has a selection. Without selectAppId, the last
		 * entry of the sorted list is used. With one, the first entry whose appId matches is
		 * returned, else null.
		 */
		@Override
		public AppInfo getSelectedAppInfo() {
			AppInfo info = null;
			if (isPrimary() && isVisible(1)) {
				if (TextUtils.isEmpty(selectAppId)) {
					if (appInfoList != null && appInfoList.size() > 0) {
						info = (AppInfo) getSortedAppInfos().get(appInfoList.size() - 1);
					}
				} else {
					if (appInfoList != null) {
						for (AppInfo i : appInfoList) {
							if (i != null && selectAppId.equals(i.appId)) {
								info = i;
								break;
							}
						}
					}
				}
			}
			return info;
		}
		
		public String getDisplayName(Context context) {
			return this == FamilyFriend.SELF ? context.getString(R.string.family_mine)
					+ context.getString(R.string.family_title) : getDisplayName();
		}
		
		/**
		 * Gives the position of the selected entry in the sorted list, matched by reference.
		 * Returns 0 when nothing is selected or no entry is the same object.
		 */
		public int indexOfSelectedAuth() {
			AppInfo info = getSelectedAppInfo();
			int result = 0;
			if (info != null) {
				int i = 0;
				for (; i < getSortedAppInfos().size(); i++) {
					if (getSortedAppInfos().get(i) == info) {
						result = i;
						break;
					}
				}
			}
			return result;
		}
		
		/**
		 * Maps a type to its bit: 2 stays 2, and every other value, including 3, becomes 1.
		 */
		private static int flagBit(int type) {
			return type == 2 ? 2 : 1;
		}
		
		/**
		 * Sets or clears a visible bit in state; clearing a bit that is not set changes nothing.
		 */
		public void setFlag(int grant, boolean on) {
			int flag = flagBit(grant);
			if (on) {
				state |= flag;
			} else if ((state & flag) != 0) {
				state ^= flag;
			}
		}
		
		/**
		 * Null-aware comparison of email, custom and nickName: a null on either side counts as a
		 * change and is copied as well. A null friend changes nothing.
		 */
		public boolean updateFrom(Friend friend) {
			boolean modified = false;
			if (friend != null) {
				if (email == null) {
					if (friend.email != null) {
						modified = true;
						email = friend.email;
					}
				} else {
					if (friend.email == null) {
						modified = true;
						email = null;
					} else if (!email.equals(friend.email)) {
						modified = true;
						email = friend.email;
					}
				}
				
				if (custom == null) {
					if (friend.custom != null) {
						modified = true;
						custom = friend.custom;
					}
				} else {
					if (friend.custom == null) {
						modified = true;
						custom = null;
					} else if (!custom.equals(friend.custom)) {
						modified = true;
						custom = friend.custom;
					}
				}
				
				if (nickName == null) {
					if (friend.nickName != null) {
						modified = true;
						nickName = friend.nickName;
					}
				} else {
					if (friend.nickName == null) {
						modified = true;
						nickName = null;
					} else if (!nickName.equals(friend.nickName)) {
						modified = true;
						nickName = friend.nickName;
					}
				}
			}
			
			return modified;
		}
		
		/**
		 * Merges non-null fields only, so a later partial record does not blank earlier data, and
		 * uid is kept once set. grants is ORed before setGrant so that the enabled bit for this
		 * type can be written. updateTime keeps the larger value, e.g. 100 and 250 give 250.
		 * Always returns true.
		 */
		public boolean copyFrom(Friend friend) {
			if (uid == null) {
				uid = friend.uid;
			}
			
			if (friend.cellPhone != null) {
				cellPhone = friend.cellPhone;
			}
			
			if (friend.email != null) {
				email = friend.email;
			}
			
			if (friend.nickName != null) {
				nickName = friend.nickName;
			}

            if (friend.custom != null) {
                custom = friend.custom;
            }
			
			if (friend.appInfoList != null) {
				appInfoList = friend.getSortedAppInfos();
			}
			
			// When this friend has no params, the incoming params object is shared, not copied.
			if (params == null) {
				params = friend.params;
			} else {
				params.mergeFrom(friend.params);
			}
			
			grants |= friend.type;
			setFlag(friend.type, friend.status == 1);
			setGrant(friend.type, friend.newFlag);
			
			if (friend.selectedAppId != null) {
				selectAppId = friend.selectedAppId;
				selectedAppId = friend.selectedAppId;
			}
			
			updateTime = Math.max(updateTime, friend.updateTime);
			return true;
		}
		
		/**
		 * All bits of g must be present, so with grants 1, hasGrant(3) is false.
		 */
		public boolean hasGrant(int g) {
			return (grants & g) == g;
		}
		
		/**
		 * @param g 只能设置已经允许的
		 */
		public void setGrant(int g, boolean v) {
			// Only types already in grants can be enabled; e.g. with grants 1, setGrant(2, true)
			// is ignored.
			if ((grants & g) == g) {
				int flag = flagBit(g);
				if (v) {
					enabledBits |= flag;
				} else if ((enabledBits & flag) != 0) {
					enabledBits ^= flag;
				}
			}
		}
		
		@Override
		public boolean isNewFriend() {
			return isFlagSet(1) || isFlagSet(2);
		}
		
		@Override
		public boolean isAuthType() {
			return hasGrant(2);
		}
		
		public boolean isFlagSet(int g) {
			return (enabledBits & flagBit(g)) != 0;
		}
		
		/**
		 * Requires both the grant bits and the matching state bit.
		 */
		public boolean isVisible(int g) {
			return (grants & g) == g && (state & flagBit(g)) != 0;
		}
		
		public boolean isPrimary() {
			return hasGrant(1);
		}
		
		/**
		 * Lower rank sorts first. Within one rank the newer updateTime comes first, and equal
		 * times are ordered by uid.
		 */
		public int compareWith(FamilyFriend friend) {
			// 新的在前
			if (uid.equals(friend.uid) && type == friend.type && updateTime == friend.updateTime) {
				// 同一个人
				return 0;
			} else if (getSortRank() == friend.getSortRank()) {
				// Example: with the same rank, updateTime 200 against 100 returns -1, so the newer
				// friend sorts first.
				if (updateTime == friend.updateTime) {
					return uid.compareTo(friend.uid);
				}
				return updateTime > friend.updateTime ? -1 : 1;
			} else {
				return getSortRank() > friend.getSortRank() ? 1 : -1;
			}
		}
		
		/**
		 * The first matching condition decides the rank. A friend primary and visible for 1 but
		 * not visible for 2 ranks 1, because the second test comes before the third.
		 */
		private int getSortRank() {
			if (isAuthType() && isPrimary() && isVisible(2) && isVisible(1)) {
				// 家人，授权用户
				return 0;
			} else if (isPrimary() && isVisible(1)) {
				// 已开通家人功能
				return 1;
			} else if (isAuthType() && isVisible(2)) {
				// 已开通授权功能
				return 2;
			} else if (isAuthType() && !isVisible(2)) {
				// 未开通授权功能
				return 3;
			} else if (isPrimary() && !isVisible(1)) {
				// 未开通家人功能
				return 4;
			} else {
				// 其他
				return 5;
			}
		}
		
		/**
		 * Clones the object, then gives the copy its own params and its own list of sorted app
		 * infos. The list elements are still shared. Returns null if cloning is refused.
		 */
		protected FamilyFriend copy() {
			try {
				FamilyFriend f = (FamilyFriend) super.clone();
				
				if (params != null) {
					f.params = params.copy();
				}
				
				if (appInfoList != null) {
					// noinspection unchecked
					f.appInfoList = (ArrayList<AppInfo>) getSortedAppInfos().clone();
				}
				
				return f;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		@Override
		public String toString() {
			return DataUtils.toJson(this, FamilyFriend.class);
		}
	}
	
}
