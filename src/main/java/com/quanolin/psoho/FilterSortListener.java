package com.quanolin.psoho;

/**
 * After "Filters & Sorting" closes, the subject list is rebuilt with the saved filters and sorts.
 */
class FilterSortListener implements SettingsCallback {

    final Default activity;
    FilterSortListener(Default activity) { this.activity = activity; }

    @Override
    public void onChoice(String choice) {
        activity.showProgressThenStart(false);
    }
}
