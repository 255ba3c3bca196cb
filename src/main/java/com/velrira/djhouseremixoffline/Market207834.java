package com.velrira.djhouseremixoffline;

import android.content.Context;
import android.widget.Toast;

public class Market207834 {

	/**
	 * Open the Market link for the associated application
	 * @param pContext - context
	 */
	public void runIntent(Context pContext) {
       Context context = pContext.getApplicationContext();
       String marketSub = context.getResources().getString(R.string.Market207834_sublink);

       if(MarketLinkHelper.isAmazonStore())
       {
          final String amznId = MarketLinkHelper.getAmazonId(marketSub);

          // An empty id leaves nothing to build a link from, so a short toast is shown instead.
          if(amznId.length() > 0) {
             final String marketPathBase = "amzn://apps/";
             final String marketPath = marketPathBase + amznId;

             // Amazon Market's HTTP Web anchor
             final String httpBase = "http://www.amazon.com/gp/mas/dl/";
             final String httpPath = httpBase + amznId;

             MarketLinkHelper.openLink(pContext, marketPath, httpPath);
          }
          else
          {
             Toast.makeText(pContext,
                   R.string.unable_to_open_market_link,
                   Toast.LENGTH_SHORT).show();
          }
       }
       else if(MarketLinkHelper.isOtherStore())
       {
          final String link = MarketLinkHelper.getOtherStoreId(pContext, marketSub);
          // A null or empty link is skipped with no toast.
          if(link != null && !link.equals(""))
          {
             MarketLinkHelper.openLink(pContext, link, link);
          }
       }
       else
       {
          final String marketPath = "market://" + marketSub;
          final String httpBase;
          if(marketSub.startsWith("details?") || marketSub.startsWith("developer?"))
             httpBase = "http://play.google.com/store/apps/";
          else if(marketSub.startsWith("dev?"))
             httpBase = "https://play.google.com/store/apps/";
          else
             httpBase = "http://play.google.com/store/";

          final String httpPath = httpBase + marketSub;

          MarketLinkHelper.openLink(pContext, marketPath, httpPath);
       }
	} // End runIntent
} // End Market207834
