/*
 * Feeds the second app list from AppState into a RecyclerView, with one app_item card per entry.
 * RecyclerView calls onCreateViewHolder and onBindViewHolder, which forward to createHolder and
 * bindHolder. bindHolder reads the entry at the position, and AltAppViewHolder.bind sizes the card
 * from the screen width, loads the icon with Glide, sets the name and passes taps to the
 * navigator. The item count and each bind read the list fresh, so a change to that list shows only
 * after the adapter is notified.
 */
package com.ixritro.pipeffects;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public final class AltAppsAdapter extends RecyclerView.Adapter {

    private final Context context;

    private final MainActivity.AppClickListener navigator;

    /**
     * Inflates without attaching to the parent, because RecyclerView adds the view itself.
     */
    public AltAppsAdapter.AltAppViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false);
        return new AltAppsAdapter.AltAppViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return AppState.accessors.getApps2List().size();
    }

    public AltAppsAdapter(Context context, MainActivity.AppClickListener navigateToNextScreen) {
        this.context = context;
        this.navigator = navigateToNextScreen;
    }

    public final Context getContext() {
        return context;
    }

    public final MainActivity.AppClickListener getNavigator() {
        return navigator;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AltAppViewHolder) holder, position);
    }

    public void bindHolder(AltAppsAdapter.AltAppViewHolder holder, int position) {
        // Indexes the same list that getItemCount measures, so the position stays within its size
        // while the list is unchanged.
        holder.bind(AppState.accessors.getApps2List().get(position), position);
    }

    public final class AltAppViewHolder extends RecyclerView.ViewHolder {
        /**
         * On a screen 1080 px wide, the card width is (int)(1080/3.8) = 284, its height is
         * (int)(284*1.6) = 454 and the icon side is (int)(1080/4.1) = 263. Any exception goes to
         * ErrorReporter with this tag and its message, and the card keeps whatever was set before
         * the failing step.
         */
        public final void bind(final AppInfo app, final int position) {
            try {
                int width = (int) (AppState.accessors.getScreenWidth() / 3.8D);
                itemView.findViewById(R.id.appLayout).getLayoutParams().width = width;
                itemView.findViewById(R.id.appLayout).getLayoutParams().height = (int) (width * 1.6D);
                int ivSize = (int) (AppState.accessors.getScreenWidth() / 4.1D);
                itemView.findViewById(R.id.icon).getLayoutParams().width = ivSize;
                itemView.findViewById(R.id.icon).getLayoutParams().height = ivSize;
                itemView.findViewById(R.id.icon).setAnimation(AppState.accessors.getIconAnimation());
                Glide.with(context.getApplicationContext()).load(app.getIcon()).into((ImageView) itemView.findViewById(R.id.icon));
                ((TextView) itemView.findViewById(R.id.name)).setText(app.getName());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        AltAppsAdapter.this.getNavigator().onAppClick(app);
                    }
                });
            } catch (Exception e) {
                new ErrorReporter().execute(new String[]{"Apps2Adapter - MyViewHolder", e.getLocalizedMessage()});
            }
        }

        public AltAppViewHolder(View itemView) {
            super(itemView);
        }
    }
}
