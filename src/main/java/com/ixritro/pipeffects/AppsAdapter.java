/*
 * Feeds the first app list from AppState into a RecyclerView, with one app_item card per entry. It
 * has the same shape as the second list's adapter but uses smaller sizes. onCreateViewHolder and
 * onBindViewHolder forward to createHolder and bindHolder. The holder's bind sizes the card from
 * the screen width, loads the icon with Glide, sets the name and passes taps to the navigator. The
 * count and each bind read the list on every call.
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

public final class AppsAdapter extends RecyclerView.Adapter {


    private final Context context;

    private final MainActivity.AppClickListener navigator;

    public AppsAdapter.AppViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false);
        return new AppsAdapter.AppViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return AppState.accessors.getApps1List().size();
    }

    public AppsAdapter(Context context, MainActivity.AppClickListener navigateToNextScreen) {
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
        // The cast holds because createHolder is the only source of holders for this adapter.
        bindHolder((AppViewHolder) holder, position);
    }

    public void bindHolder(AppsAdapter.AppViewHolder holder, int position) {
        holder.bind(AppState.accessors.getApps1List().get(position), position);
    }

    public final class AppViewHolder extends RecyclerView.ViewHolder {
        /**
         * On a screen 1080 px wide, the card width is (int)(1080/4.8) = 225 and the square icon is
         * (int)(1080/5.8) = 186. The card height stays as the layout gives it. Failures go to
         * ErrorReporter under this adapter's tag.
         */
        public final void bind(final AppInfo app, final int position) {
            try {
                int layoutWidth = (int) (AppState.accessors.getScreenWidth() / 4.8D);
                itemView.findViewById(R.id.appLayout).getLayoutParams().width = layoutWidth;
                int ivSize = (int) (AppState.accessors.getScreenWidth() / 5.8D);
                itemView.findViewById(R.id.icon).getLayoutParams().width = ivSize;
                itemView.findViewById(R.id.icon).getLayoutParams().height = ivSize;
                itemView.findViewById(R.id.icon).setAnimation(AppState.accessors.getIconAnimation());
                Glide.with(context.getApplicationContext()).load(app.getIcon()).into((ImageView) itemView.findViewById(R.id.icon));
                ((TextView) itemView.findViewById(R.id.name)).setText(app.getName());
                // A new listener is set on each bind, so a recycled card always opens the app it
                // now shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        AppsAdapter.this.getNavigator().onAppClick(app);
                    }
                });
            } catch (Exception e) {
                new ErrorReporter().execute(new String[]{"Apps1Adapter - MyViewHolder", e.getLocalizedMessage()});
            }
        }

        public AppViewHolder(View itemView) {
            super(itemView);
        }
    }
}
