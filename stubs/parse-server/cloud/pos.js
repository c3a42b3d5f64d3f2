// POS area: a store's applications (StoreCodeFragment, MyApplicationFragment, ApplicationDetailFragment)
// and the user's service calls (MyServiceCallsFragment, ServiceCallEditDetailFragment).
const opts = { useMasterKey: true };
const APP_PAGE = 20;

// Plain rows (the app reads them as maps); the id is the number, as the detail looks it up by number.
function applicationRow(a) {
  return {
    applicationId: String(a.get('applicationNumber')),
    applicationNumber: a.get('applicationNumber'),
    currentStatus: a.get('currentStatus'),
    product: a.get('product'),
    applicationStart: a.get('applicationStart'),
  };
}

// {storeCode, skip}: an unknown store code answers without "applications".
Parse.Cloud.define('getApplications', async (req) => {
  const q = new Parse.Query('Application').equalTo('storeCode', String(req.params.storeCode || '').trim());
  if ((await q.count(opts)) === 0) return {};
  const rows = await q.descending('applicationNumber').skip(parseInt(req.params.skip, 10) || 0)
    .limit(APP_PAGE).find(opts);
  return { applications: rows.map(applicationRow) };
});

// {rsaId}: the applications of one applicant's ID number, as Parse objects.
Parse.Cloud.define('getFilterApplications', async (req) => {
  const rows = await new Parse.Query('Application').equalTo('rsaId', String(req.params.rsaId || '').trim())
    .descending('applicationNumber').limit(100).find(opts);
  return { applications: rows };
});

// {id}: the application with that number.
Parse.Cloud.define('getApplicationById', async (req) => {
  const rows = await new Parse.Query('Application').equalTo('applicationNumber', Number(req.params.id))
    .limit(1).find(opts);
  return { application: rows };
});

// {userId, isOpen, skip}: the technician's open or closed calls, with technician and branch.
// {serviceCallId, arrivedAt}: check-in, records the arrival time on that call.
Parse.Cloud.define('getServiceCalls', async (req) => {
  const p = req.params;
  if (p.serviceCallId) {
    const call = await new Parse.Query('ServiceCall').get(p.serviceCallId, opts);
    call.set('arrivedAt', p.arrivedAt instanceof Date ? p.arrivedAt : new Date(p.arrivedAt.iso || p.arrivedAt));
    await call.save(null, opts);
    return [call];
  }
  const technician = Parse.User.createWithoutData(p.userId);
  return new Parse.Query('ServiceCall').equalTo('technician', technician).equalTo('isOpen', p.isOpen === true)
    .include('technician').include('branch').descending('promiseDate')
    .skip(parseInt(p.skip, 10) || 0).limit(100).find(opts);
});

// Submitting an open call's readings completes it: it is closed and moves to the closed list.
Parse.Cloud.define('updateServiceCall', async (req) => {
  const p = req.params;
  const call = await new Parse.Query('ServiceCall').get(p.serviceCallId, opts);
  for (const k of ['hotlineNotes', 'kmTravelled', 'blackAndWhiteMeterReading', 'colorMeterReading', 'partsUsed', 'partsRequested']) {
    if (p[k] !== undefined) call.set(k, p[k]);
  }
  call.set('completedAt', new Date());
  call.set('isOpen', false);
  call.set('isClosed', true);
  return call.save(null, opts);
});
