// Start-up area: the daily stats screen (DailyStatsActivity) asks how much promotion feedback is due.

// Promotions of the user's agency that list one of the user's active branches: each expects feedback
// once per user branch it lists; done is the user's Communications on those promotions.
Parse.Cloud.define('requestFeedbackAndCompliance', async (req) => {
  const opts = { useMasterKey: true };
  const user = await new Parse.Query(Parse.User).get(req.params.user, opts);
  const own = new Parse.Query('Branch').equalTo('user', user);
  const shared = new Parse.Query('Branch').equalTo('users', user);
  const branches = await Parse.Query.or(own, shared).notEqualTo('active', false).limit(1000).find(opts);
  let feedBackExpected = 0;
  let feedBackDone = 0;
  if (branches.length > 0) {
    const ids = new Set(branches.map((b) => b.id));
    const promotions = await new Parse.Query('Promotion').equalTo('agency', user.get('agency'))
      .containedIn('branch', branches).limit(1000).find(opts);
    for (const p of promotions) {
      feedBackExpected += (p.get('branch') || []).filter((b) => b && ids.has(b.id)).length;
    }
    if (promotions.length > 0) {
      feedBackDone = await new Parse.Query('Communication').equalTo('createdBy', user)
        .containedIn('promotion', promotions).count(opts);
    }
  }
  return { feedBackDone, feedBackExpected };
});
