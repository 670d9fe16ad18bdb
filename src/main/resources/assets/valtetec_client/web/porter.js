// Porter bag page. The game calls window.porterUpdate(state) (fields of PorterWebLayer.sync) and
// window.porterScrollPage(delta); after each it answers with one console line
// VALTETEC_PORTER_LAYOUT:<session>:<json> telling where every cell and control ended up, in the
// screen's GUI units. The page never handles the mouse: the game hit-tests those boxes and draws
// the real items over the cells.
(function () {
  'use strict';
  // Same order as PorterBagView.Category and PorterBagView.Sort: the game sends ordinals.
  var CATEGORIES = ['Todos', 'Armas', 'Armaduras', 'Herramientas', 'Utilidades', 'Consumibles',
    'Materiales', 'Bloques', 'Otros'];
  var SORTS = ['Sin filtro · orden original', 'Cantidad · ascendente', 'Cantidad · descendente',
    'Abecedario · A–Z', 'Abecedario · Z–A', 'Rareza · ascendente', 'Rareza · descendente'];
  var COLUMNS = 9;
  var MAX_ROWS = 4;
  var CELL = 20;
  var ITEM = 16;
  var root = document.getElementById('root');
  var state = null;
  var rows = 1;

  // Browser pixels per GUI unit: the page is as wide as the screen, whatever its resolution.
  function scale() {
    return window.innerWidth / state.logicalWidth;
  }

  function cell(slot, kind) {
    return '<div class="cell ' + kind + '" data-slot="' + slot + '"></div>';
  }

  function render() {
    var s = scale();
    root.style.width = state.logicalWidth + 'px';
    root.style.minHeight = state.logicalHeight + 'px';
    root.style.transform = 'scale(' + s + ')';

    // The bag shows up to four rows of the game's order (filtered and sorted) from scrollRow on;
    // the game keeps the scroll and bounds it with the columns and rows reported back.
    rows = Math.max(1, Math.min(MAX_ROWS, Math.ceil(state.bagSlotCount / COLUMNS)));
    var total = Math.ceil(state.visible.length / COLUMNS);
    var maxScroll = Math.max(0, total - rows);
    var top = Math.min(state.scrollRow, maxScroll);
    var shown = state.visible.slice(top * COLUMNS, (top + rows) * COLUMNS);
    var bag = '';
    for (var i = 0; i < rows * COLUMNS; i++) {
      var entry = shown[i];
      bag += entry ? cell(entry.slot, entry.locked ? 'locked' : entry.occupied ? 'full' : '')
        : '<div class="cell void"></div>';
    }
    var track = '';
    if (maxScroll > 0) {
      var height = rows * CELL - 2;  // inside the track's 1px border
      var thumb = Math.max(6, Math.round(height * rows / total));
      track = '<div class="track" id="track"><div class="thumb" style="height:' + thumb + 'px;top:'
        + Math.round((height - thumb) * top / maxScroll) + 'px"></div></div>';
    }
    var player = '';
    var hotbar = '';
    for (var p = 0; p < 27; p++) player += cell(state.bagSlotCount + p, state.player[p] ? 'full' : '');
    for (var h = 0; h < 9; h++) hotbar += cell(state.bagSlotCount + 27 + h, state.hotbar[h] ? 'full' : '');

    var tabs = CATEGORIES.map(function (label, index) {
      return '<div class="tab' + (index === state.category ? ' on' : '') + '">' + label + '</div>';
    }).join('');
    var menu = state.sortOpen ? '<div class="menu">' + SORTS.map(function (label, index) {
      return '<div class="opt' + (index === state.sort ? ' on' : '') + '">' + label + '</div>';
    }).join('') + '</div>' : '';
    var percent = Math.round(100 * state.occupied / state.capacity);

    root.innerHTML =
      '<header><div><h1>PORTEADORA</h1><div class="sub">'
      + (state.family ? 'Porteadora de tu familia' : 'Porteadora externa') + '</div></div>'
      + '<div class="load">Ocupación ' + state.occupied + ' / ' + state.capacity
      + '<div class="meter"><div style="width:' + percent + '%"></div></div></div></header>'
      + (state.custody ? '<div class="custody">Tienes objetos en custodia pendientes de recoger.</div>' : '')
      + '<div class="panels"><section class="panel">'
      + '<div class="bar"><h2>Mochila</h2><span class="sort' + (state.sortOpen ? ' open' : '') + '" id="sort">Orden: '
      + SORTS[state.sort] + ' ▾</span>' + menu + '</div>'
      + '<div class="tabs">' + tabs + '</div>'
      + '<div class="bag" id="bag"><div class="grid">' + bag + '</div>' + track + '</div>'
      + (state.capacity < state.bagSlotCount ? '<div class="note">Las casillas rayadas están bloqueadas.</div>' : '')
      + '</section><section class="panel"><h2>Inventario</h2><div class="grid">' + player + '</div>'
      + '<div class="grid hotbar">' + hotbar + '</div></section></div>';
  }

  // A box in GUI units, as the game's rects: [x, y, width, height].
  function box(element) {
    var r = element.getBoundingClientRect();
    var s = scale();
    return [Math.round(r.left / s), Math.round(r.top / s),
      Math.max(1, Math.round(r.width / s)), Math.max(1, Math.round(r.height / s))];
  }

  function report() {
    var positions = [];
    // The game refuses a whole report with a slot outside the screen, so cells scrolled out of
    // the page are left out (their slots get parked off screen).
    root.querySelectorAll('[data-slot]').forEach(function (element) {
      var b = box(element);
      var x = b[0] + (b[2] - ITEM) / 2;
      var y = b[1] + (b[3] - ITEM) / 2;
      if (x >= -16 && y >= -16 && x < state.logicalWidth && y < state.logicalHeight) {
        positions.push([Number(element.dataset.slot), Math.round(x), Math.round(y), b[2]]);
      }
    });
    var options = root.querySelectorAll('.opt');
    var track = document.getElementById('track');
    var layout = {
      sequence: state.sequence,
      logicalWidth: state.logicalWidth,
      logicalHeight: state.logicalHeight,
      columns: COLUMNS,
      visibleRows: rows,
      positions: positions,
      categories: Array.prototype.map.call(root.querySelectorAll('.tab'), box),
      sortOptions: SORTS.map(function (label, index) { return options[index] ? box(options[index]) : null; }),
      sortButton: box(document.getElementById('sort')),
      bagArea: box(document.getElementById('bag')),
      scrollbar: track ? box(track) : null,
      pageScrollable: document.documentElement.scrollHeight > window.innerHeight + 1
    };
    console.log('VALTETEC_PORTER_LAYOUT:' + state.session + ':' + JSON.stringify(layout));
  }

  window.porterUpdate = function (next) {
    state = next;
    render();
    report();
  };

  // delta is in GUI units (80 a wheel notch); the page scrolls in browser pixels.
  window.porterScrollPage = function (delta) {
    if (!state) return;
    window.scrollBy(0, delta * scale());
    report();
  };

  // A resize (the warmed browser grows to the screen) changes the scale: lay out and report again.
  window.addEventListener('resize', function () {
    if (state) {
      render();
      report();
    }
  });
})();
