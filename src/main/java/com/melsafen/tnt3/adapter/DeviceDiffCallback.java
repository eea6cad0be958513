/*
 * Compares two snapshots of discovered-device lists for DiffUtil, counting a null list as empty.
 * Entries match only when they are the same object, and their contents count as unchanged unless
 * the old entry reports an RSSI level change.
 */
package com.melsafen.tnt3.adapter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class DeviceDiffCallback extends DiffUtil.Callback {

    private final List<DiscoveredBluetoothDevice> oldList;
    private final List<DiscoveredBluetoothDevice> newList;

    DeviceDiffCallback(final List<DiscoveredBluetoothDevice> oldList,
                       final List<DiscoveredBluetoothDevice> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList != null ? oldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newList != null ? newList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
        // This uses reference equality, so a device only matches when the same object sits in both
        // lists.
        return oldList.get(oldItemPosition) == newList.get(newItemPosition);
    }

    @Override
    public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
        // DiffUtil calls this only for pairs that areItemsTheSame accepted, so the old and new
        // entries are the same object and one flag decides.
        return !oldList.get(oldItemPosition).hasRssiLevelChanged();
    }

}
